/*
 * Shows the audio entries of the output screen as a vertical list. A fragment-scoped
 * OutputViewModel is created in onCreate and told to initAudioFileList there and again on every
 * resume. The RecyclerView built in onViewCreated hands that same view model and the view
 * lifecycle owner to OutputListAudioAdapter.
 */
package tv.renlera.fxconverter.fragment.output

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.adapter.OutputListAudioAdapter

class AudioListFragment : Fragment() {
    private lateinit var viewModel: OutputViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment instance, so it outlives
        // view recreation and is separate from the one VideoListFragment creates.
        viewModel = ViewModelProvider(this).get(OutputViewModel::class.java)
        viewModel.initAudioFileList()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_output_recycler_view_linear, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Repeats the onCreate call on each resume, so coming back to this tab reruns it.
        viewModel.initAudioFileList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).also {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = OutputListAudioAdapter(
                it.context!!,
                viewModel,
                viewLifecycleOwner
            )
            // Marks this list as the audio one; the video list uses "VIDEO".
            it.tag = "AUDIO"
            it.setHasFixedSize(true)
        }
    }
}
