/*
 * Supplies a ViewPager2 with two fragment pages, each built fresh when requested: the video list
 * first, then the audio list.
 */
package tv.renlera.fxconverter.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import tv.renlera.fxconverter.fragment.output.AudioListFragment
import tv.renlera.fxconverter.fragment.output.VideoListFragment

class OutputPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        // Position 0 is even, so it gets the video list, and position 1 gets the audio list.
        return if (position % 2 == 0) {
            VideoListFragment()
        } else {
            AudioListFragment()
        }
    }
}
