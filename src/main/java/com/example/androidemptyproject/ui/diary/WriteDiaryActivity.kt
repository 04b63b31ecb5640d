/*
 * Saves a new local diary entry from a title field and a content field. Both values are trimmed
 * when Save is tapped. An empty title stops with a toast and saves nothing, while empty content is
 * allowed. The write runs in a coroutine, and the confirmation toast and finish() come only after
 * addDiary returns.
 */
package com.example.androidemptyproject.ui.diary

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import kotlinx.coroutines.launch

class WriteDiaryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_diary)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // The repository is created once per activity instance and shared by every Save tap.
        val repo = LocalDataRepository(this)
        findViewById<TextView>(R.id.btn_save).setOnClickListener {
            val title = findViewById<EditText>(R.id.et_title).text.toString().trim()
            val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
            if (title.isEmpty()) {
                Toast.makeText(this, "请填写标题", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // lifecycleScope cancels this save if the activity is destroyed before addDiary
            // completes.
            lifecycleScope.launch {
                repo.addDiary(
                    DiaryEntity(
                        title = title,
                        content = content,
                    ),
                )
                // Closing the screen only after the write lets the user stay on the form until the
                // entry has been stored.
                Toast.makeText(this@WriteDiaryActivity, "已发布到本地日记", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
}
