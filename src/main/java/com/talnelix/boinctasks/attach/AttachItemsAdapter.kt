/*
 * Feeds a RecyclerView from a list of ProjectListItem. Each row shows the project name and one
 * icon for each flagged operating system. A tap on the row icon passes that item's name and URL to
 * theApp.attachProjectClick. The orderTable parameter is not stored or read.
 */
package com.talnelix.boinctasks.attach

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.theApp

class AttachItemsAdapter(orderTable:AttachTable, _items: List<ProjectListItem>) : RecyclerView.Adapter<AttachItemsAdapter.ViewHolder>() {

    /**
     * getItemCount and onBindViewHolder both index this list, so positions follow its order.
     */
    private val items: List<ProjectListItem> = _items

    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        var mIcon: ImageView
        var mTextView1: TextView
        val mIconWindows: ImageView
        val mIconLinux: ImageView
        val mIconApple: ImageView
        val mIconAndroid: ImageView

        init {
            mIcon = itemView.findViewById(R.id.attach_icon)
            mTextView1 = itemView.findViewById(R.id.attach_view_item1)
            mIconWindows = itemView.findViewById(R.id.icon_os_windows)
            mIconLinux = itemView.findViewById(R.id.icon_os_linux)
            mIconApple = itemView.findViewById(R.id.icon_os_apple)
            mIconAndroid = itemView.findViewById(R.id.icon_os_android)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val contactView = inflater.inflate(R.layout.attach_table_item, parent, false)
        return ViewHolder(contactView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val attach: ProjectListItem = items[position]
        viewHolder.mTextView1.text = attach.name

        // Each flag sets both VISIBLE and GONE because holders are recycled, so a state left by an
        // earlier item would otherwise remain; GONE also frees the icon's space.
        if (attach.bWindows) {
            viewHolder.mIconWindows.visibility = View.VISIBLE
        } else {
            viewHolder.mIconWindows.visibility = View.GONE
        }
        if (attach.bLinux) {
            viewHolder.mIconLinux.visibility = View.VISIBLE
        } else {
            viewHolder.mIconLinux.visibility = View.GONE
        }
        if (attach.bApple) {
            viewHolder.mIconApple.visibility = View.VISIBLE
        } else {
            viewHolder.mIconApple.visibility = View.GONE
        }
        if (attach.bAndroid) {
            viewHolder.mIconAndroid.visibility = View.VISIBLE
        } else {
            viewHolder.mIconAndroid.visibility = View.GONE
        }
        // The listener is replaced on every bind so that it captures the current item's name and
        // url, not those of the item the holder showed before; only the icon reacts to taps.
        viewHolder.mIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                attachProjectClick(attach.name,attach.url)
            }
        })
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * This forwards to the lateinit theApp, which must be assigned before any tap.
     */
    private fun attachProjectClick(name:String,url:String){
        theApp.attachProjectClick(name,url)
    }
}
