/*
 * Hosts the on-now fragment and, through initData, asks EPGService to fetch the programs-now data.
 * It adds an up arrow and finishes when the arrow is used.
 */
package fi.lanrovia.hbx.api.client.ui.epg

import android.os.Bundle

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

class OnNowActivity : DataAccessActivity() {

    override fun initData() {
        EPGService.runFetchProgramsNowData(this@OnNowActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tv_list)

        // this will cause the up arrow to be shown in the action bar
        val actionBar = supportActionBar
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        val fragment = ComponentOnNow()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss()
        // Running pending transactions attaches the fragment before onCreate returns, not at a
        // later point in the message loop.
        supportFragmentManager.executePendingTransactions()
    }

    override fun onResume() {
        super.onResume()
        setCurrentScreenName("Program Guide")
    }

    override fun onSupportNavigateUp(): Boolean {
        val back = super.onSupportNavigateUp()
        // A result code of 0 is the same as Activity.RESULT_CANCELED. finish() always closes the
        // activity, whatever super returned.
        setResult(0)
        finish()
        return back
    }
}
