/*
 * Shows project rows in a RecyclerView, where each row is an array of eight strings placed in
 * eight TextViews. Column widths, row height, text size and colors come from the global setup,
 * table state and color settings. onCreateViewHolder sizes the columns and reads the column order,
 * caching which positions hold the project and the computer. onBindViewHolder fills the text,
 * applies the optional height and size, and paints the row in its stripe color or the selection
 * color. Selection lives in the global gProjectSelected, keyed by project and computer, so it
 * outlasts rebinding; a click toggles that entry and repaints the row at once.
 */
package com.talnelix.boinctasks.boinc.projects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.boinc.common.gColorAll
import com.talnelix.boinctasks.boinc.common.gSetup
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.boinc.header.gTableState
import com.talnelix.boinctasks.gDisplayPixelDensity
import com.talnelix.boinctasks.gDisplayWidth
import com.talnelix.boinctasks.helper.xLog

import java.util.ArrayList
import com.talnelix.boinctasks.boinc.common.SelectedRow

/**
 * Shared selection set: ProjectTable.addAll checks it against each new list, and the adapter reads
 * and toggles it per row.
 */
var gProjectSelected = SelectedRow()

/**
 * items is the same list that ProjectTable clears and refills in place, so the adapter only learns
 * of changes through notifyDataSetChanged.
 */
class ProjectItemsAdapter(private val items: ArrayList<Array<String>>) :
    RecyclerView.Adapter<ProjectItemsAdapter.ViewHolder>() {

    // Positions inside each row array that hold the project and the computer, used together as the
    // selection key; read from gOrder on every onCreateViewHolder.
    private var mOrderProject:Int = 0
    var mOrderComputer:Int = 0

    // Row height in pixels and text size in sp, both recomputed in onCreateViewHolder before any
    // bind uses them.
    private var mTableHeight = 1f
    private var mEnlargeItems = 1f

    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        var mTextView1: TextView
        val mTextView2: TextView
        val mTextView3: TextView
        val mTextView4: TextView
        val mTextView5: TextView
        val mTextView6: TextView
        val mTextView7: TextView
        val mTextView8: TextView

        init {
            mTextView1 = itemView.findViewById<TextView>(R.id.result_item1)
            mTextView2 = itemView.findViewById<TextView>(R.id.result_item2)
            mTextView3 = itemView.findViewById<TextView>(R.id.result_item3)
            mTextView4 = itemView.findViewById<TextView>(R.id.result_item4)
            mTextView5 = itemView.findViewById<TextView>(R.id.result_item5)
            mTextView6 = itemView.findViewById<TextView>(R.id.result_item6)
            mTextView7 = itemView.findViewById<TextView>(R.id.result_item7)
            mTextView8 = itemView.findViewById<TextView>(R.id.result_item8)
        }
    }

    // Column widths are percentages of the display width, because width is one percent of
    // gDisplayWidth. On a 1080-pixel display with a stored width of 25, the column gets (25 *
    // 10.8).toInt() = 270 pixels.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context: Context = parent.context
        val inflater = LayoutInflater.from(context)

        var width = 0f
        val contactView: View = inflater.inflate(R.layout.result_table_item, parent, false)
        try {
            val order = gOrder!!.mOrderProjects.order
            mOrderProject = order[0]
            mOrderComputer = order[7]
            width = gDisplayWidth.toFloat()/100
        } catch  (e:Exception) {
            xLog.e("ProjectItemsAdapter:onCreateViewHolder:$e")
        }

        val viewHolder = ViewHolder(contactView)
        viewHolder.mTextView1.layoutParams.width = (gTableState.mCurrentWidth[0] * width).toInt()
        viewHolder.mTextView2.layoutParams.width = (gTableState.mCurrentWidth[1] * width).toInt()
        viewHolder.mTextView3.layoutParams.width = (gTableState.mCurrentWidth[2] * width).toInt()
        viewHolder.mTextView4.layoutParams.width = (gTableState.mCurrentWidth[3] * width).toInt()
        viewHolder.mTextView5.layoutParams.width = (gTableState.mCurrentWidth[4] * width).toInt()
        viewHolder.mTextView6.layoutParams.width = (gTableState.mCurrentWidth[5] * width).toInt()
        viewHolder.mTextView7.layoutParams.width = (gTableState.mCurrentWidth[6] * width).toInt()
        viewHolder.mTextView8.layoutParams.width = (gTableState.mCurrentWidth[7] * width).toInt()
        // textSize is in pixels. Adding mTableText and dividing by density gives the value later
        // passed to the sp setter: 42 px plus 3, over density 3, gives 15.
        mEnlargeItems = ((viewHolder.mTextView1.textSize + gSetup.mTableText)/gDisplayPixelDensity)
        mTableHeight = gSetup.mTableHeight.toFloat()
        // Converts the configured height to pixels, so 40 at density 2.5 gives 100.
        mTableHeight *= gDisplayPixelDensity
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
        // Height and size are overridden only when the setup departs from its default (height
        // above 1, text not 1); otherwise the layout's own values stay.
        if (gSetup.mTableHeight>1)
            setHeight(viewHolder,mTableHeight)
        if (gSetup.mTableText!=1)
            enlarge(viewHolder,mEnlargeItems)
        val allDefaultE = gColorAll.allDefaultE
        val allDefaultO = gColorAll.allDefaultO
        var colorUsed = allDefaultE
        // Even positions get allDefaultO and odd ones allDefaultE, so position 0 uses allDefaultO
        // and position 1 uses allDefaultE.
        if (position % 2 != 1) {
            colorUsed = allDefaultO
        }
        // the row color without selection is kept for deselecting on click
        var backgroundColor = colorUsed
        // Text color is set in both branches because a recycled holder may still carry the colors
        // of a selected row bound earlier.
        if (gProjectSelected.isSelected("",project[mOrderProject],project[mOrderComputer])) {
            backgroundColor = gColorAll.allSelected
            setTextColor(viewHolder,gColorAll.allSelectedText)
        } else {
            setTextColor(viewHolder,gColorAll.allText)
        }

        viewHolder.itemView.setBackgroundColor(backgroundColor)
        // A new listener is set on every bind so it captures this row's key and stripe color, not
        // those of an earlier row bound into the same holder.
        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
           override fun onClick(view: View) {
             clickRow(project[mOrderProject],project[mOrderComputer],viewHolder,colorUsed)
           }
         } )
    }

    // Gives every column the same size, in sp, the unit of TextView's float textSize setter.
    private fun enlarge(viewHolder: ViewHolder, enlarge:Float) {
        viewHolder.mTextView1.textSize = enlarge
        viewHolder.mTextView2.textSize = enlarge
        viewHolder.mTextView3.textSize = enlarge
        viewHolder.mTextView4.textSize = enlarge
        viewHolder.mTextView5.textSize = enlarge
        viewHolder.mTextView6.textSize = enlarge
        viewHolder.mTextView7.textSize = enlarge
        viewHolder.mTextView8.textSize = enlarge
    }

    // Truncates the pixel height to Int and writes it to each column's layout params.
    private fun setHeight(viewHolder: ViewHolder, height:Float) {
        val x = height.toInt()
        viewHolder.mTextView1.layoutParams.height = x
        viewHolder.mTextView2.layoutParams.height = x
        viewHolder.mTextView3.layoutParams.height = x
        viewHolder.mTextView4.layoutParams.height = x
        viewHolder.mTextView5.layoutParams.height = x
        viewHolder.mTextView6.layoutParams.height = x
        viewHolder.mTextView7.layoutParams.height = x
        viewHolder.mTextView8.layoutParams.height = x
    }

    // Toggles the row's key in gProjectSelected and repaints only this holder, without notifying
    // the adapter; color is the stripe color restored on deselect.
    private fun clickRow(project:String,computer:String,viewHolder: ViewHolder,color:Int) {
        if (gProjectSelected.isSelected("",project,computer)) {
            gProjectSelected.remove("",project,computer)
            viewHolder.itemView.setBackgroundColor(color)
            setTextColor(viewHolder,gColorAll.allText)
        } else {
            gProjectSelected.add("",project,computer)
            setTextColor(viewHolder,gColorAll.allSelectedText)
            viewHolder.itemView.setBackgroundColor(gColorAll.allSelected)
        }
    }

    private fun setTextColor(viewHolder: ViewHolder, color:Int) {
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
}
