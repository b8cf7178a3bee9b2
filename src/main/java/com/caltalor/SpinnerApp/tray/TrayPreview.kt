/*
 * Builds the tray preview fragment from the service's game controller during construction and
 * shows it from a main-thread coroutine; hide removes the fragment again.
 */
package com.caltalor.SpinnerApp.tray

import android.app.Activity
import android.app.FragmentManager

import com.caltalor.SpinnerApp.SpinnerService
import com.caltalor.utilities.FragmentUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TrayPreview(
    private val mActivity: Activity,
    private val mService: SpinnerService,
    private val mFragmentManager: FragmentManager
) {
    private var mFragment: TrayPreviewFragment? = null

    init
    {
        // Exceptions thrown while building the fragment, including the !! on a null controller,
        // are swallowed and leave mFragment null, so hide does nothing.
        try
        {
            val gameController = mService.getGameController()
            mFragment = TrayPreviewFragment.newInstance(gameController!!)

            GlobalScope.launch(Dispatchers.Main)
            {
                FragmentUtils.showFragment(mFragmentManager, mFragment, "mainInfoFragment")
            }
        }
        catch (ex: Exception)
        {
            //Ignore...
        }
    }

    fun hide()
    {
        // Runs only if the fragment was built; commit schedules the removal for a later
        // main-thread pass instead of applying it at once.
        mFragment?.run {
            mFragmentManager.beginTransaction().remove(this).commit()
        }
    }
}
