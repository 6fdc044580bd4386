/*
 * Binds transfer rows, each an array of eight column strings, to eight-cell table rows in a
 * RecyclerView. onCreateViewHolder reads the column order, widths, text size and row height from
 * global settings and caches them in the adapter, and onBindViewHolder fills text, stripe and
 * selection colors from those cached values. Selection lives in the shared gTransferSelected,
 * keyed by the project and computer columns, so a highlight survives rebinding, and clickRow
 * toggles it in place.
 */
package com.talnelix.boinctasks.boinc.transfers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.gDisplayPixelDensity
import com.talnelix.boinctasks.gDisplayWidth
import com.talnelix.boinctasks.boinc.common.gColorAll
import com.talnelix.boinctasks.boinc.common.gSetup
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.boinc.header.gTableState
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.boinc.common.SelectedRow

/**
 * Shared with TransferTable.addAll, which prunes it on refresh; every call in these files passes
 * an empty string as the first key.
 */
var gTransferSelected = SelectedRow()

/**
 * The list is held by reference: TransferTable refills this same list and then calls
 * notifyDataSetChanged.
 */
class TransferItemsAdapter(private val items: ArrayList<Array<String>>):
RecyclerView.Adapter<TransferItemsAdapter.ViewHolder>() {

    // Indices into each row array for the project and computer columns; they stay 0 until the
    // first view holder is created.
    private var mOrderProject = 0
    var mOrderComputer = 0
    // Row height in pixels and text size for the textSize setter, computed when a holder is
    // created and reused by every bind; both stay 1f if the settings read fails.
    private var mTableHeight = 1f
    private var mEnlargeItems = 1f

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val layoutInflater = LayoutInflater.from(context)

        val contactView = layoutInflater.inflate(R.layout.result_table_item, parent,false)
        val viewHolder = ViewHolder(contactView)
        try {
            // If gOrder is null the exception is caught and logged, leaving the XML widths and the
            // previous cached values in place.
            val order = gOrder!!.mOrderTransfers.order
            mOrderProject = order[0]
            mOrderComputer = order[7]
            // column widths are stored as a percentage of the display width
            val data = (gDisplayWidth.toFloat() / 100)
            // For example, a 1080 pixel wide display gives 10.8 per percent, so a stored width of
            // 25 makes a 270 pixel column.
            viewHolder.mTextView1.layoutParams.width = (gTableState.mCurrentWidth[0] * data).toInt()
            viewHolder.mTextView2.layoutParams.width = (gTableState.mCurrentWidth[1] * data).toInt()
            viewHolder.mTextView3.layoutParams.width = (gTableState.mCurrentWidth[2] * data).toInt()
            viewHolder.mTextView4.layoutParams.width = (gTableState.mCurrentWidth[3] * data).toInt()
            viewHolder.mTextView5.layoutParams.width = (gTableState.mCurrentWidth[4] * data).toInt()
            viewHolder.mTextView6.layoutParams.width = (gTableState.mCurrentWidth[5] * data).toInt()
            viewHolder.mTextView7.layoutParams.width = (gTableState.mCurrentWidth[6] * data).toInt()
            viewHolder.mTextView8.layoutParams.width = (gTableState.mCurrentWidth[7] * data).toInt()

            // The textSize setter takes scaled units, so the pixel size plus the text setting is
            // divided by density: 42 px plus 3 at density 3 gives 15.
            mEnlargeItems = (viewHolder.mTextView1.textSize + gSetup.mTableText) / gDisplayPixelDensity
            mTableHeight = gSetup.mTableHeight
            // A setting of 40 at density 2.5 becomes a 100 pixel row.
            mTableHeight = mTableHeight * gDisplayPixelDensity
        } catch (e: Exception) {
            xLog.e("TransferItemsAdapter:onCreateViewHolder:$e")
        }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val project: Array<String> = items[position]
        viewHolder.mTextView1.text = project[0]
        viewHolder.mTextView2.text = project[1]
        viewHolder.mTextView3.text = project[2]
        viewHolder.mTextView4.text = project[3]
        viewHolder.mTextView5.text = project[4]
        viewHolder.mTextView6.text = project[5]
        viewHolder.mTextView7.text = project[6]
        viewHolder.mTextView8.text = project[7]
        // Only values above 1 override the XML row height.
        if (gSetup.mTableHeight > 1) {
            setHeight(viewHolder, mTableHeight)
        }
        if (gSetup.mTableText != 1) {
            enlarge(viewHolder, mEnlargeItems)
        }
        var colorUsed = gColorAll.allDefaultE
        val colorDefaultO = gColorAll.allDefaultO
        // Position 0 gets allDefaultO and position 1 gets allDefaultE, alternating down the list.
        if (position % 2 != 1) {
            colorUsed = colorDefaultO
        }
        // colorUsed stays the unselected row color, restored when the row is deselected
        var colorBackground = colorUsed
        // Text and background are set on every bind because a recycled holder may still show a
        // previously selected row's colors.
        if (gTransferSelected.isSelected("",project[mOrderProject],project[mOrderComputer])) {
            colorBackground = gColorAll.allSelected
            setTextColor(viewHolder, gColorAll.allSelectedText)
        } else {
            setTextColor(viewHolder, gColorAll.allText)
        }
        viewHolder.itemView.setBackgroundColor(colorBackground)
        // Replaced on each bind so the listener captures this row's keys and stripe color, not
        // those of the holder's last row.
        viewHolder.itemView.setOnClickListener {
            clickRow(project[mOrderProject], project[mOrderComputer], viewHolder, colorUsed)
        }
    }

    private fun enlarge(viewHolder: ViewHolder, enlarge: Float) {
        viewHolder.mTextView1.textSize = enlarge
        viewHolder.mTextView2.textSize = enlarge
        viewHolder.mTextView3.textSize = enlarge
        viewHolder.mTextView4.textSize = enlarge
        viewHolder.mTextView5.textSize = enlarge
        viewHolder.mTextView6.textSize = enlarge
        viewHolder.mTextView7.textSize = enlarge
        viewHolder.mTextView8.textSize = enlarge
    }

    private fun setHeight(viewHolder: ViewHolder, height: Float) {
        val heightInt = height.toInt()
        viewHolder.mTextView1.layoutParams.height = heightInt
        viewHolder.mTextView2.layoutParams.height = heightInt
        viewHolder.mTextView3.layoutParams.height = heightInt
        viewHolder.mTextView4.layoutParams.height = heightInt
        viewHolder.mTextView5.layoutParams.height = heightInt
        viewHolder.mTextView6.layoutParams.height = heightInt
        viewHolder.mTextView7.layoutParams.height = heightInt
        viewHolder.mTextView8.layoutParams.height = heightInt
    }

    // Repaints only this holder without notifying the adapter; deselecting restores the stripe
    // color passed in.
    private fun clickRow(projectUrl: String, computerDescription: String, viewHolder: ViewHolder, color: Int){
        if (gTransferSelected.isSelected("",projectUrl,computerDescription)){
            gTransferSelected.remove("",projectUrl,computerDescription)
            viewHolder.itemView.setBackgroundColor(color)
            setTextColor(viewHolder, gColorAll.allText)
        } else {
            gTransferSelected.add("", projectUrl, computerDescription)
            setTextColor(viewHolder, gColorAll.allSelectedText)
            viewHolder.itemView.setBackgroundColor(gColorAll.allSelected)
        }
    }

    private fun setTextColor(viewHolder: ViewHolder, color: Int) {
        viewHolder.mTextView1.setTextColor(color)
        viewHolder.mTextView2.setTextColor(color)
        viewHolder.mTextView3.setTextColor(color)
        viewHolder.mTextView4.setTextColor(color)
        viewHolder.mTextView5.setTextColor(color)
        viewHolder.mTextView6.setTextColor(color)
        viewHolder.mTextView7.setTextColor(color)
        viewHolder.mTextView8.setTextColor(color)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // Looks up the eight cells of result_table_item once per inflated row.
    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        var mTextView1: TextView = itemView.findViewById(R.id.result_item1)
        val mTextView2: TextView = itemView.findViewById(R.id.result_item2)
        val mTextView3: TextView = itemView.findViewById(R.id.result_item3)
        val mTextView4: TextView = itemView.findViewById(R.id.result_item4)
        val mTextView5: TextView = itemView.findViewById(R.id.result_item5)
        val mTextView6: TextView = itemView.findViewById(R.id.result_item6)
        val mTextView7: TextView = itemView.findViewById(R.id.result_item7)
        val mTextView8: TextView = itemView.findViewById(R.id.result_item8)
    }
}
