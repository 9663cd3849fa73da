/*
 * Base pager adapter whose count and items come straight from the list a subclass supplies.
 */
package com.ralvovex.rcomovil.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

abstract class PageAdapter(fragmentManager: FragmentManager):FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    protected abstract var fragments: List<Fragment>

    /**
     * POSITION_NONE makes each notifyDataSetChanged rebuild every page rather than reuse existing
     * ones.
     */
    override fun getItemPosition(_object: Any): Int {
        return FragmentStatePagerAdapter.POSITION_NONE
    }
}
