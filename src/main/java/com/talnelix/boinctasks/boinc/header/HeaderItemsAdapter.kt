/*
 * Adapter that draws the table header as rows of nine clickable text columns and turns clicks into
 * sort changes. onCreateViewHolder sizes the columns from gTableState percentages of the display
 * width and derives the text size and row height from gSetup. onBindViewHolder then writes the
 * labels and applies those values, so bound rows use the values from the most recently created
 * holder. A header click updates the sort column or direction in gTableSorting for the adapter's
 * tab state and calls theApp.saveSorting with that state.
 */
package com.talnelix.boinctasks.boinc.header

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.TAB_STATE_COMPUTERS
import com.talnelix.boinctasks.TAB_STATE_MESSAGES
import com.talnelix.boinctasks.TAB_STATE_PROJECTS
import com.talnelix.boinctasks.TAB_STATE_TASKS
import com.talnelix.boinctasks.boinc.common.SelectedRow
import com.talnelix.boinctasks.boinc.common.gColorAll
import com.talnelix.boinctasks.boinc.common.gSetup
import com.talnelix.boinctasks.boinc.common.gTableSorting
import com.talnelix.boinctasks.gDisplayPixelDensity
import com.talnelix.boinctasks.gDisplayWidth
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.theApp

var gMessagesSelected = SelectedRow()

/**
 * state chooses which sort fields a header click changes: projects, tasks, messages or computers.
 * Any other state ignores clicks.
 */
class HeaderItemsAdapter(state: Int, items: List<HeaderTableItem>) :
    RecyclerView.Adapter<HeaderItemsAdapter.ViewHolder>() {

    // Same list object the caller passed in, not a copy, so HeaderTable's changes to it show here
    // after a notify call.
    private val items: List<HeaderTableItem>
    private var mHeaderState = 0
    // Header text size in sp, and row height in pixels below. Both stay at 1 until
    // onCreateViewHolder computes them, and also stay there if that computation throws.
    private var mEnlargeHeader = 1f
    private var mEnlargeItems = 1f
    private var mTableHeight = 1f

    // Holds the nine header columns, header_item1 to header_item9, looked up once per inflated
    // view.
    inner class ViewHolder(listItemView: View) :
        RecyclerView.ViewHolder(listItemView) {

        var mTextView1: TextView
        val mTextView2: TextView
        val mTextView3: TextView
        val mTextView4: TextView
        val mTextView5: TextView
        val mTextView6: TextView
        val mTextView7: TextView
        val mTextView8: TextView
        val mTextView9: TextView

        init {
            mTextView1 = itemView.findViewById(R.id.header_item1)
            mTextView2 = itemView.findViewById(R.id.header_item2)
            mTextView3 = itemView.findViewById(R.id.header_item3)
            mTextView4 = itemView.findViewById(R.id.header_item4)
            mTextView5 = itemView.findViewById(R.id.header_item5)
            mTextView6 = itemView.findViewById(R.id.header_item6)
            mTextView7 = itemView.findViewById(R.id.header_item7)
            mTextView8 = itemView.findViewById(R.id.header_item8)
            mTextView9 = itemView.findViewById(R.id.header_item9)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // Inflate the custom layout
        val headerView = inflater.inflate(R.layout.header_table_item, parent, false)

        // Return a new holder instance
        val viewHolder = ViewHolder(headerView)
        try {
            // Column widths are percentages of the display width. With gDisplayWidth 1080, scaleX
            // is 10.8 and a width of 25 gives 270 pixels.
            val scaleX: Float = gDisplayWidth.toFloat() / 100

            viewHolder.mTextView1.layoutParams.width = (gTableState.mCurrentWidth[0] * scaleX).toInt()
            viewHolder.mTextView2.layoutParams.width = (gTableState.mCurrentWidth[1] * scaleX).toInt()
            viewHolder.mTextView3.layoutParams.width = (gTableState.mCurrentWidth[2] * scaleX).toInt()
            viewHolder.mTextView4.layoutParams.width = (gTableState.mCurrentWidth[3] * scaleX).toInt()
            viewHolder.mTextView5.layoutParams.width = (gTableState.mCurrentWidth[4] * scaleX).toInt()
            viewHolder.mTextView6.layoutParams.width = (gTableState.mCurrentWidth[5] * scaleX).toInt()
            viewHolder.mTextView7.layoutParams.width = (gTableState.mCurrentWidth[6] * scaleX).toInt()
            viewHolder.mTextView8.layoutParams.width = (gTableState.mCurrentWidth[7] * scaleX).toInt()
            viewHolder.mTextView9.layoutParams.width = (gTableState.mCurrentWidth[8] * scaleX).toInt()

            // textSize is read in pixels from the freshly inflated layout, then divided by density
            // to give sp for enlarge. For example, 42 px, mTableText 2 and density 3 give (1 + 2 +
            // 42) / 3 = 15 sp for the header.
            val textSize = viewHolder.mTextView1.textSize
            mEnlargeHeader = ((1 + gSetup.mTableText + textSize) / gDisplayPixelDensity)
            mEnlargeItems = ((0 + gSetup.mTableText + textSize) / gDisplayPixelDensity)
            // The setup height is scaled to pixels by density, so 30 at density 3 gives 90.
            mTableHeight = gSetup.mTableHeight * gDisplayPixelDensity
        } catch (ex: Exception) {
            xLog.e("HeaderItemsAdapter:onCreateViewHolder:${ex}")
        }


        return viewHolder
    }

    // Labels, size, height, listeners and background are all reapplied on every bind, so a
    // recycled holder never keeps values from an earlier row.
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Get the data model based on position
        val item: HeaderTableItem = items[position]
        viewHolder.mTextView1.text = item.header1
        viewHolder.mTextView2.text = item.header2
        viewHolder.mTextView3.text = item.header3
        viewHolder.mTextView4.text = item.header4
        viewHolder.mTextView5.text = item.header5
        viewHolder.mTextView6.text = item.header6
        viewHolder.mTextView7.text = item.header7
        viewHolder.mTextView8.text = item.header8
        viewHolder.mTextView9.text = item.header9
        enlarge(viewHolder,mEnlargeHeader)
        setHeight(viewHolder,mTableHeight)
        // Each column passes its zero-based index, which clickHeader compares with the stored sort
        // column.
        viewHolder.mTextView1.setOnClickListener {
            clickHeader(0)
        }
        viewHolder.mTextView2.setOnClickListener {
            clickHeader(1)
        }
        viewHolder.mTextView3.setOnClickListener {
            clickHeader(2)
        }
        viewHolder.mTextView4.setOnClickListener {
            clickHeader(3)
        }
        viewHolder.mTextView5.setOnClickListener {
            clickHeader(4)
        }
        viewHolder.mTextView6.setOnClickListener {
            clickHeader(5)
        }
        viewHolder.mTextView7.setOnClickListener {
            clickHeader(6)
        }
        viewHolder.mTextView8.setOnClickListener {
            clickHeader(7)
        }
        viewHolder.mTextView9.setOnClickListener {
            clickHeader(8)
        }
        // The colour is read from gColorAll at bind time, so a change to it shows after the next
        // rebind.
        viewHolder.itemView.setBackgroundColor(gColorAll.allHeader)
    }

    // A float set through TextView.textSize is taken as sp, matching the density division done in
    // onCreateViewHolder.
    private fun enlarge (viewHolder: ViewHolder, enlarge: Float) {
        viewHolder.mTextView1.textSize = enlarge
        viewHolder.mTextView2.textSize = enlarge
        viewHolder.mTextView3.textSize = enlarge
        viewHolder.mTextView4.textSize = enlarge
        viewHolder.mTextView5.textSize = enlarge
        viewHolder.mTextView6.textSize = enlarge
        viewHolder.mTextView7.textSize = enlarge
        viewHolder.mTextView8.textSize = enlarge
        viewHolder.mTextView9.textSize = enlarge
    }

    // The float is truncated, so 90.6 becomes 90 pixels. The first column uses TextView.setHeight,
    // which fixes its min and max height, while the others change their layout params.
    private fun setHeight (viewHolder: ViewHolder, height: Float) {
        val height = height.toInt()
        viewHolder.mTextView1.height = height
        viewHolder.mTextView2.layoutParams.height = height
        viewHolder.mTextView3.layoutParams.height = height
        viewHolder.mTextView4.layoutParams.height = height
        viewHolder.mTextView5.layoutParams.height = height
        viewHolder.mTextView6.layoutParams.height = height
        viewHolder.mTextView7.layoutParams.height = height
        viewHolder.mTextView8.layoutParams.height = height
        viewHolder.mTextView9.layoutParams.height = height
    }

    // Clicking the sorted column again flips the direction, another column becomes the sort column.
    private fun clickHeader(header: Int) {
        // A newly chosen column keeps the direction flag left from the previous one. The same
        // state is then passed to saveSorting.
        when (mHeaderState) {
            // For example, with mResults at 2, clicking column 3 sets mResults to 3 and leaves
            // mResultsDirection as it was. A second click on column 3 then flips it.
            TAB_STATE_TASKS -> {
                if (gTableSorting.mResults == header)
                    gTableSorting.mResultsDirection = !gTableSorting.mResultsDirection
                else {
                    gTableSorting.mResults = header
                }
                theApp.saveSorting(TAB_STATE_TASKS)
            }
            TAB_STATE_PROJECTS -> {
                if (gTableSorting.mProjects == header)
                    gTableSorting.mProjectDirection = !gTableSorting.mProjectDirection
                else {
                    gTableSorting.mProjects = header
                }
                theApp.saveSorting(TAB_STATE_PROJECTS)
            }
            TAB_STATE_MESSAGES -> {
                if (gTableSorting.mMessages == header)
                    gTableSorting.mMessagesDirection = !gTableSorting.mMessagesDirection
                else {
                    gTableSorting.mMessages = header
                }
                theApp.saveSorting(TAB_STATE_MESSAGES)
            }
            TAB_STATE_COMPUTERS -> {
                if (gTableSorting.mComputers == header)
                    gTableSorting.mComputerDirection = !gTableSorting.mComputerDirection
                else {
                    gTableSorting.mComputers = header
                }
                theApp.saveSorting(TAB_STATE_COMPUTERS)
            }
        }




    }

    // Counts rows in the shared list. Once a row exists, HeaderTable replaces row 0 rather than
    // adding another.
    override fun getItemCount(): Int {
        return items.size
    }

    // The state is fixed here, and nothing in this class changes it later.
    init {
        this.items = items
        mHeaderState = state
    }
}
