/*
 * Binds a fixed list of speed-test results to rows, asking the presenter at bind time which region
 * is fastest. The list is held as given, so later changes show only after the caller notifies the
 * adapter.
 */
package com.selvolio.android.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvolio.android.R
import com.selvolio.android.util.speed_test.SpeedTestPresenter

/**
 * Rows of the speed test: region name and response time; the fastest region is shown in bold.
 */
class RegionAdapter(
    private val context: Context,
    private val presenter: SpeedTestPresenter,
    val results: List<SpeedTestPresenter.Result>
) : RecyclerView.Adapter<RegionAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.region_name)
        val speed: TextView = view.findViewById(R.id.region_speed)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_region, parent, false))

    override fun getItemCount() = results.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val result = results[position]
        holder.name.text = result.region.name
        // A null millis means the region's test failed, so the failure text replaces the time; for
        // example, a millis of 42 is formatted through speed_test_ms.
        holder.speed.text = result.millis?.let { context.getString(R.string.speed_test_ms, it) }
            ?: context.getString(R.string.speed_test_failed)
        // The style is set on every bind, so a recycled row that was bold is reset to normal.
        val style = if (result.region == presenter.fastest) Typeface.BOLD else Typeface.NORMAL
        holder.name.setTypeface(null, style)
    }
}
