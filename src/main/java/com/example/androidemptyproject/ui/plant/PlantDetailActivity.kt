/*
 * Shows one plant, chosen by the id in the launching intent, and lets the user log care, change
 * its health status and delete it. While the screen is started, two coroutines collect the plant
 * and its care logs from LocalDataRepository, and each emission rebinds the views. The plant
 * emission is kept in plant so that the button handlers act on the latest copy. Writes go to the
 * repository in lifecycleScope and come back through those same flows, so no handler updates the
 * views itself.
 */
package com.example.androidemptyproject.ui.plant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 植物详情：档案、养护记录，记录浇水/施肥/修剪/换盆，切换状态与删除。
 */
class PlantDetailActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener or collector can run.
     */
    private lateinit var repo: LocalDataRepository

    /**
     * The latest emission of the plant; null until it loads.
     */
    private var plant: PlantEntity? = null
    /**
     * Used by every LogAdapter row to format a log's createdAt in the device's time zone.
     */
    private val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plant_detail)
        repo = LocalDataRepository(this)
        // Falls back to 0 when the extra is missing. Room generates ids from 1 for new plants, so
        // the plant flow then emits null and the screen closes.
        val plantId = intent.getLongExtra(EXTRA_PLANT_ID, 0L)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // Each care button passes its own log type to recordCare.
        listOf(
            R.id.btn_water to CareLogEntity.TYPE_WATER,
            R.id.btn_fertilize to CareLogEntity.TYPE_FERTILIZE,
            R.id.btn_prune to CareLogEntity.TYPE_PRUNE,
            R.id.btn_repot to CareLogEntity.TYPE_REPOT,
        ).forEach { (id, type) -> findViewById<View>(id).setOnClickListener { recordCare(type) } }
        findViewById<View>(R.id.btn_status).setOnClickListener { showStatusPicker() }
        findViewById<View>(R.id.btn_delete).setOnClickListener { confirmDelete() }

        val rvLogs = findViewById<RecyclerView>(R.id.rv_logs)
        val emptyLogs = findViewById<View>(R.id.empty_logs)
        rvLogs.layoutManager = LinearLayoutManager(this)

        lifecycleScope.launch {
            // Both collectors are cancelled when the screen stops and restarted when it starts
            // again, so the current rows are read again on return.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // A plant that is gone (deleted, or an unknown id) closes the screen.
                    repo.observePlant(plantId).collect { p -> if (p == null) finish() else bindPlant(p) }
                }
                launch {
                    repo.observeLogs(plantId).collect { logs ->
                        rvLogs.adapter = LogAdapter(logs)
                        // An empty list shows empty_logs in place of the list.
                        emptyLogs.visibility = if (logs.isEmpty()) View.VISIBLE else View.GONE
                        rvLogs.visibility = if (logs.isEmpty()) View.GONE else View.VISIBLE
                    }
                }
            }
        }
    }

    private fun bindPlant(p: PlantEntity) {
        // Stored before binding, so that later clicks use this emission's values.
        plant = p
        findViewById<TextView>(R.id.tv_name).text = p.name
        findViewById<TextView>(R.id.tv_status).text =
            "${p.growStage} · ${PlantDisplayHelper.statusLabel(this, p.healthStatus)}"
        // Each tag gets a # and two spaces between, e.g. tags "观叶,阳台" shows "#观叶  #阳台".
        findViewById<TextView>(R.id.tv_sub).text = p.tagList().joinToString("  ") { "#$it" }
        findViewById<TextView>(R.id.tv_content).text = p.description.orEmpty()
        val photo = findViewById<ImageView>(R.id.iv_photo)
        // Without a cover, the rounded field drawable is shown in the photo's place.
        if (!p.coverUri.isNullOrEmpty()) photo.load(p.coverUri) else photo.setImageResource(R.drawable.bg_field_rounded)
    }

    /**
     * Logs the care and stamps the plant's last care time with it.
     */
    private fun recordCare(type: String) {
        // Taps made before the plant has loaded do nothing.
        val p = plant ?: return
        lifecycleScope.launch {
            // Both writes use this one time, so the plant's lastCareAt equals the new log's
            // createdAt.
            val now = System.currentTimeMillis()
            repo.addCareLog(CareLogEntity(plantId = p.id, type = type, createdAt = now))
            repo.updatePlant(p.copy(lastCareAt = now))
            // Shown only after both writes have completed.
            Toast.makeText(
                this@PlantDetailActivity,
                PlantDisplayHelper.careSuccessMessage(this@PlantDetailActivity, type),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun showStatusPicker() {
        val p = plant ?: return
        // The labels follow STATUSES' order, so the dialog's which index picks the matching stored
        // value, e.g. index 2 stores "sick".
        val labels = STATUSES.map { PlantDisplayHelper.statusLabel(this, it) }
        AlertDialog.Builder(this)
            .setTitle(R.string.care_status)
            .setItems(labels.toTypedArray()) { _, which ->
                lifecycleScope.launch {
                    repo.updatePlant(p.copy(healthStatus = STATUSES[which]))
                    // The change is also logged as a TYPE_STATUS entry, with the label the user
                    // picked as its note.
                    repo.addCareLog(CareLogEntity(plantId = p.id, type = CareLogEntity.TYPE_STATUS, note = labels[which]))
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun confirmDelete() {
        val p = plant ?: return
        AlertDialog.Builder(this)
            .setMessage(R.string.plants_delete_confirm)
            .setPositiveButton(R.string.plants_delete) { _, _ ->
                lifecycleScope.launch {
                    repo.deletePlant(p.id)
                    // Runs only after the delete has completed; the plant flow emitting null would
                    // also close the screen.
                    finish()
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Inner, so that rows can use the activity as Context and share its timeFmt; it holds the
     * fixed list of one emission.
     */
    private inner class LogAdapter(private val items: List<CareLogEntity>) : RecyclerView.Adapter<LogAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tv_title)
            val time: TextView = v.findViewById(R.id.tv_time)
            val note: TextView = v.findViewById(R.id.tv_content)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_care_log, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val log = items[position]
            holder.title.text = PlantDisplayHelper.careTypeLabel(this@PlantDetailActivity, log.type)
            holder.time.text = timeFmt.format(Date(log.createdAt))
            holder.note.text = log.note.orEmpty()
            // A log without a note hides the note view instead of showing it empty.
            holder.note.visibility = if (log.note.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        override fun getItemCount() = items.size
    }

    companion object {
        private const val EXTRA_PLANT_ID = "plant_id"
        /**
         * The stored healthStatus values, in the order the status dialog lists them.
         */
        private val STATUSES = listOf("healthy", "dormant", "sick")

        /**
         * Callers build the launch intent here, so the id always travels under EXTRA_PLANT_ID.
         */
        fun intent(context: Context, plantId: Long): Intent =
            Intent(context, PlantDetailActivity::class.java).putExtra(EXTRA_PLANT_ID, plantId)
    }
}
