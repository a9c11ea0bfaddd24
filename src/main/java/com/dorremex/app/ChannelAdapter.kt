package com.dorremex.app

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

/**
 * Renders the channel list: number, name and an "on air" marker for the playing channel.
 * Click selects a channel via [onClick]; key presses are routed through [onKey] so the
 * activity can decide how to handle them; [onFocused] is told whenever a row gains focus.
 */
class ChannelAdapter(
    private val onClick: (Channel) -> Unit,
    private val onKey: (position: Int, keyCode: Int) -> Boolean,
    private val onFocused: (Channel) -> Unit = {},
) : RecyclerView.Adapter<ChannelAdapter.Holder>() {

    var items: List<Channel> = emptyList()
        private set
    private var playingKey: String? = null

    /** Replace the whole list and mark which channel is on air. */
    fun submit(items: List<Channel>, playingKey: String?) {
        this.items = items
        this.playingKey = playingKey
        // Both the list and the on-air marker may change, so every visible row is rebound.
        notifyDataSetChanged()
    }

    // Returns -1 when no channel has that key.
    fun indexOf(key: String?): Int = items.indexOfFirst { it.key == key }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        val holder = Holder(view)
        // The channel is read from the holder at click time, so a listener set once here follows
        // every rebind; before the first bind it does nothing.
        view.setOnClickListener { holder.channel?.let(onClick) }
        view.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) holder.channel?.let(onFocused) }
        // Key-down events are passed on with the holder's position; returning false lets the
        // key still drive the default focus handling.
        view.setOnKeyListener { _, keyCode, event ->
            val position = holder.bindingAdapterPosition
            // Key-up events and rows without a position return false, so [onKey] only sees valid
            // indexes into [items].
            if (event.action == KeyEvent.ACTION_DOWN && position != RecyclerView.NO_POSITION) {
                onKey(position, keyCode)
            } else {
                false
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val channel = items[position]
        holder.channel = channel
        // Pads to two digits: 7 → "07", while 123 stays "123". Locale.US keeps the digits ASCII.
        holder.number.text = "%02d".format(Locale.US, channel.number)
        holder.name.text = channel.name
        // The playing channel gets the activated state and its marker shown.
        val active = channel.key == playingKey
        holder.itemView.isActivated = active
        holder.playing.visibility = if (active) View.VISIBLE else View.GONE
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var channel: Channel? = null
        val number: TextView = view.findViewById(R.id.channelNumber)
        val name: TextView = view.findViewById(R.id.channelName)
        val playing: TextView = view.findViewById(R.id.channelPlaying)
    }
}
