package com.talnelix.boinctasks
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
class DebugTest : AppTest() {
    @Test fun debug() {
        launch(); tick(4)
        val h = activity.findViewById<RecyclerView>(R.id.header_all)
        println("DEBUG adapter=${h.adapter?.itemCount} children=${h.childCount} w=${h.width} h=${h.height} state=$mState rate=$mTimerRate req=$mRequestTimer running=$mTimerRunning title=${activity.supportActionBar?.title}")
    }
}
