/*
 * Shows the video entries of the output screen as a vertical list, set up like the audio list but
 * with OutputVideoAdapter. A fragment-scoped OutputViewModel is created in onCreate, and
 * initVideoFileList is called there and on each resume. A CompositeSubscription created in
 * onCreate is passed to the adapter along with the view model and view lifecycle owner, and
 * cleared in onDestroy.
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
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.adapter.OutputVideoAdapter

class VideoListFragment : Fragment() {
    private lateinit var viewModel: OutputViewModel
    /**
     * Lives from onCreate to onDestroy, longer than any single view, so a recreated view's new
     * adapter receives the same composite.
     */
    private var subscriptions: CompositeSubscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(OutputViewModel::class.java)
        viewModel.initVideoFileList()
        subscriptions = CompositeSubscription()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_output_recycler_view_linear, container, false)
    }

    override fun onDestroy() {
        // clear() unsubscribes everything the composite holds before the fragment goes away.
        subscriptions?.clear()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Repeats the onCreate call on each resume, so returning to this tab reruns it.
        viewModel.initVideoFileList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).also {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = OutputVideoAdapter(
                it.context!!,
                viewModel,
                subscriptions,
                viewLifecycleOwner
            )
            // Marks this list as the video one; the audio list uses "AUDIO".
            it.tag = "VIDEO"
            // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a
            // full relayout.
            it.setHasFixedSize(true)
        }
    }
}
