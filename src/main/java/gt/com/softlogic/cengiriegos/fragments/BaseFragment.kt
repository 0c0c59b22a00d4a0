/*
 * Shared base for fragments: a subclass sets mRootView and then calls commonInit, which casts the
 * host to MainActivity and runs the subclass's initView.
 */
package gt.com.softlogic.cengiriegos.fragments

import android.view.View

import androidx.fragment.app.Fragment

import gt.com.softlogic.cengiriegos.activities.MainActivity

open class BaseFragment : Fragment()
{
    lateinit var mContext: MainActivity
    lateinit var mRootView: View

    fun commonInit()
    {
        mContext = activity as MainActivity
        initView()
    }

    open fun initView() { }
}
