/*
 * Collects a new plant's name, note, tags, growth stage, added date and cover image, then saves a
 * PlantEntity through LocalDataRepository and asks MockPrescriptionApi to generate a plan for the
 * stored id before finishing with RESULT_OK. The user's choices live in mutable fields
 * (selectedTags, selectedStage, addedAt, coverUri): chip and dialog callbacks change them, and
 * only the submit handler reads them all. The chip groups are cleared and rebuilt from that state
 * after every change rather than updated in place. Images come from the gallery, or from the
 * camera after a permission check, and always end up in applyPickedImage.
 */
package com.example.androidemptyproject.ui.plant

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.MockPrescriptionApi
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.PlantImageStorage
import com.example.androidemptyproject.util.PlantTagPrefs
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 添加植物档案：
 * - 头像（相册/拍照）
 * - 标签：常用标签 + 可删除的已选标签 + 可管理的自定义标签
 * - 添加时间：默认今天，可点击选择
 * - 完成后自动生成方案（含生长期）
 */
class AddPlantActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate because the repository needs the activity as its context.
     */
    private lateinit var repo: LocalDataRepository

    /**
     * Holds the persisted copy's location, or the picked URI string if persisting failed; stays
     * null when no image is chosen.
     */
    private var coverUri: String? = null

    /**
     * LinkedHashSet drops duplicates and keeps pick order, so picking "a" then "b" is saved as
     * "a,b".
     */
    private val selectedTags = LinkedHashSet<String>()
    private var selectedStage: String = "现蕾期"
    /**
     * Starts as the current instant; the date picker replaces it with local midnight of the chosen
     * day.
     */
    private var addedAt: Long = System.currentTimeMillis()

    private lateinit var btnSubmit: TextView
    private lateinit var chipPresets: ChipGroup
    private lateinit var chipSelected: ChipGroup
    private lateinit var ivAvatar: ImageView
    private lateinit var tvAvatarHint: TextView
    private lateinit var tvAddedDate: TextView

    /**
     * Remembered before the camera launches, because the TakePicture callback only reports
     * success, not where the photo went.
     */
    private var pendingCameraUri: Uri? = null
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    /**
     * Launchers are registered as field initializers so they exist before the activity starts,
     * which the Activity Result API requires.
     */
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) applyPickedImage(uri) }

    /**
     * On cancel or failure, nothing changes and any earlier cover stays.
     */
    private val takePicture = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok -> if (ok && pendingCameraUri != null) applyPickedImage(pendingCameraUri!!) }

    /**
     * If permission is denied, the dialog simply closes and nothing happens.
     */
    private val requestCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) launchCamera() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_plant)
        repo = LocalDataRepository(this)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        btnSubmit = findViewById(R.id.btn_submit)
        chipPresets = findViewById(R.id.chip_presets)
        chipSelected = findViewById(R.id.chip_selected)
        ivAvatar = findViewById(R.id.iv_avatar)
        tvAvatarHint = findViewById(R.id.tv_avatar_hint)
        tvAddedDate = findViewById(R.id.tv_added_date)

        val etName = findViewById<EditText>(R.id.et_name)
        val etTag = findViewById<EditText>(R.id.et_tag)
        val etNote = findViewById<EditText>(R.id.et_note)

        tvAddedDate.text = dateFmt.format(addedAt)
        tvAddedDate.setOnClickListener { showDatePicker() }

        findViewById<FrameLayout>(R.id.box_avatar).setOnClickListener { showPickSource() }

        // These must run after the chip group fields above are assigned, since they read them.
        bindPresetChips()
        refreshSelectedChips()
        bindStageChips()

        findViewById<TextView>(R.id.btn_add_tag).setOnClickListener {
            addTagFromInput(etTag)
        }
        // Only the key-up of Enter adds a tag and consumes the event, so one press adds once;
        // other events return false and keep their default handling.
        etTag.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                addTagFromInput(etTag)
                true
            } else false
        }

        findViewById<TextView>(R.id.btn_manage_tags).setOnClickListener {
            showManageTagsDialog()
        }

        etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Submit is enabled exactly when the name has non-blank text.
                updateSubmitEnabled(!s.isNullOrBlank())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // The name field starts empty, so the button starts disabled.
        updateSubmitEnabled(false)

        btnSubmit.setOnClickListener {
            val name = etName.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.name_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled until the screen closes, so a second tap can't save the plant twice.
            btnSubmit.isEnabled = false
            // lifecycleScope cancels this coroutine if the activity is destroyed, so a save cut
            // short neither sets a result nor finishes.
            lifecycleScope.launch {
                // Tags are stored as one comma-joined string (an empty set gives an empty string),
                // and a blank note becomes null.
                val newPlant = PlantEntity(
                    name = name,
                    healthStatus = "healthy",
                    coverUri = coverUri,
                    description = etNote.text.toString().trim().takeIf { it.isNotEmpty() },
                    tags = selectedTags.joinToString(","),
                    createdAt = addedAt,
                    stageUpdatedAt = System.currentTimeMillis(),
                    growStage = selectedStage
                )
                val id = repo.addPlant(newPlant)
                val api = MockPrescriptionApi(this@AddPlantActivity)
                // The id returned by addPlant is copied in so the generated plan refers to the
                // stored row.
                api.generatePrescription(newPlant.copy(id = id), "日常促花")
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun updateSubmitEnabled(enabled: Boolean) {
        btnSubmit.isEnabled = enabled
        // The background is swapped together with the enabled flag so the disabled look matches
        // the state.
        btnSubmit.setBackgroundResource(
            if (enabled) R.drawable.bg_primary_button else R.drawable.bg_btn_disabled
        )
    }

    private fun bindStageChips() {
        // Returns quietly if the layout has no stage group.
        val group = findViewById<ChipGroup>(R.id.chip_grow_stage) ?: return
        group.removeAllViews()
        // Each click stores the stage and rebuilds every chip, so only the chip equal to
        // selectedStage is checked; tapping the checked chip keeps it selected.
        MockPrescriptionApi.ALL_STAGES.forEach { stage ->
            val chip = Chip(this).apply {
                text = stage
                isCheckable = true
                isChecked = (selectedStage == stage)
                setOnClickListener {
                    selectedStage = stage
                    bindStageChips()
                }
            }
            group.addView(chip)
        }
    }

    // ----------------- 标签 -----------------

    private fun bindPresetChips() {
        // Rebuilt from PlantTagPrefs each time so custom tags added or removed on this screen show
        // up.
        chipPresets.removeAllViews()
        PlantTagPrefs.allSelectableTags().forEach { tag ->
            val chip = Chip(this).apply {
                text = tag
                isCheckable = false
                isClickable = true
                setOnClickListener { toggleTag(tag) }
            }
            chipPresets.addView(chip)
        }
    }

    private fun toggleTag(tag: String) {
        if (selectedTags.contains(tag)) selectedTags.remove(tag) else selectedTags.add(tag)
        refreshSelectedChips()
    }

    /**
     * Each close icon removes its own tag and redraws, so the chips always mirror selectedTags.
     */
    private fun refreshSelectedChips() {
        chipSelected.removeAllViews()
        selectedTags.forEach { tag ->
            val chip = Chip(this).apply {
                text = tag
                isCloseIconVisible = true
                setOnCloseIconClickListener {
                    selectedTags.remove(tag)
                    refreshSelectedChips()
                }
            }
            chipSelected.addView(chip)
        }
    }

    /**
     * Blank input is ignored; the trimmed text is saved as a custom tag and selected at once, and
     * a tag already chosen stays a single entry.
     */
    private fun addTagFromInput(et: EditText) {
        val text = et.text.toString().trim()
        if (text.isEmpty()) return
        PlantTagPrefs.addCustomTag(text)
        selectedTags.add(text)
        et.text.clear()
        bindPresetChips()
        refreshSelectedChips()
    }

    private fun showManageTagsDialog() {
        // Only custom tags are listed for removal; with none, a toast is shown instead of an empty
        // dialog.
        val customs = PlantTagPrefs.getCustomTags()
        if (customs.isEmpty()) {
            Toast.makeText(this, R.string.plant_tag_common, Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.plant_tags_manage)
            .setItems(customs.toTypedArray()) { _, which ->
                val tag = customs[which]
                PlantTagPrefs.removeCustomTag(tag)
                selectedTags.remove(tag)
                bindPresetChips()
                refreshSelectedChips()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    // ----------------- 添加时间 -----------------

    private fun showDatePicker() {
        // Seeded from addedAt so the picker opens on the date already shown.
        val cal = Calendar.getInstance().apply { timeInMillis = addedAt }
        val dlg = DatePickerDialog(
            this,
            { _, y, m, d ->
                cal.set(y, m, d, 0, 0, 0)
                cal.set(Calendar.MILLISECOND, 0)
                addedAt = cal.timeInMillis
                tvAddedDate.text = dateFmt.format(addedAt)
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        )
        dlg.show()
    }

    // ----------------- 头像 -----------------

    private fun showPickSource() {
        // The item order must match the indices in the when below: 0 is gallery, 1 is camera.
        val items = arrayOf("相册", "拍照")
        AlertDialog.Builder(this)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> pickImage.launch("image/*")
                    1 -> requestCameraIfNeeded()
                }
            }
            .show()
    }

    private fun requestCameraIfNeeded() {
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        // Granted already means the camera opens directly; otherwise the requestCamera callback
        // opens it once permission is given.
        if (granted) launchCamera() else requestCamera.launch(Manifest.permission.CAMERA)
    }

    private fun launchCamera() {
        // The current millis in the file name give each capture its own cache file.
        val tmp = File(cacheDir, "plant_add_${System.currentTimeMillis()}.jpg")
        // FileProvider throws if no provider with this authority is configured or cacheDir is not
        // among its paths.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", tmp)
        pendingCameraUri = uri
        takePicture.launch(uri)
    }

    private fun applyPickedImage(uri: Uri) {
        // A null result from persistImage falls back to the original URI string.
        val stored = PlantImageStorage.persistImage(this, uri)
        coverUri = stored ?: uri.toString()
        // Coil loads the image asynchronously, and the hint is hidden right away rather than after
        // the load ends.
        val loader = Coil.imageLoader(ivAvatar.context)
        val request = ImageRequest.Builder(ivAvatar.context)
            .data(coverUri)
            .target(ivAvatar)
            .apply { crossfade(true) }
            .build()
        loader.enqueue(request)
        tvAvatarHint.visibility = View.GONE
    }
}
