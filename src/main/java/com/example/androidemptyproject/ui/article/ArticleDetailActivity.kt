/*
 * Shows one article fetched by id. start puts the id into the Intent, and onCreate reads it back
 * and closes the screen at once if it is missing. Otherwise a coroutine asks the repository for
 * the article and, on success, fills the title, the view and like counts, an optional cover image
 * and an HTML body that wrapHtml styles before the WebView loads it. On failure the message is
 * toasted and the screen closes. The progress bar is shown only while the fetch runs.
 */
package com.example.androidemptyproject.ui.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.MockPrescriptionApi
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.util.SystemBars
import kotlinx.coroutines.launch

class ArticleDetailActivity : AppCompatActivity() {

    val repo = FlowerBaodianRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_article_detail)
        val header: View = findViewById(R.id.header_bar)
        SystemBars.applySystemBarInsets(header, top = true, horizontal = true)
        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        // getIntExtra returns -1 when the extra is absent, so a missing id and any negative id
        // both end the screen before any view is looked up.
        val id = intent.getIntExtra(EXTRA_ARTICLE_ID, -1)
        if (id < 0) {
            finish()
            return
        }

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val tvStats = findViewById<TextView>(R.id.tv_stats)
        val ivCover = findViewById<ImageView>(R.id.iv_cover)
        val web = findViewById<WebView>(R.id.web_content)
        val progress = findViewById<ProgressBar>(R.id.progress)

        web.settings.javaScriptEnabled = false
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        web.webViewClient = WebViewClient()

        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            when (val r = repo.article(id)) {
                is NetworkResult.Success -> {
                    val d = r.data
                    tvTitle.text = d.title
                    tvStats.text = "👁 ${d.viewCount}  ♥ ${d.likeCount}"
                    val cover = d.coverUrl
                    // A null or blank cover URL hides the image with GONE, so it takes no layout
                    // space.
                    if (!cover.isNullOrBlank()) {
                        ivCover.visibility = View.VISIBLE
                        ivCover.load(cover)
                    } else {
                        ivCover.visibility = View.GONE
                    }
                    // Null content becomes an empty body, so the page still renders with the
                    // styles from wrapHtml.
                    val html = wrapHtml(d.contentHtml ?: "")
                    web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)

                    // The lookup is nullable because the button may not be in the layout. The
                    // listener is attached only after a successful load, so it can use the fetched
                    // title.
                    findViewById<TextView?>(R.id.btn_article_to_rx)?.setOnClickListener {
                        lifecycleScope.launch {
                            MockPrescriptionApi(this@ArticleDetailActivity).generatePrescriptionFromArticle(d.title)
                            Toast.makeText(
                                this@ArticleDetailActivity,
                                "已生成花期处方，可在「花期」首页查看与打卡",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                }
                is NetworkResult.Failure -> {
                    // finish() is called here, but the coroutine still continues to the line that
                    // hides the progress bar.
                    Toast.makeText(this@ArticleDetailActivity, r.message, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            // This runs after either branch of the result.
            progress.visibility = View.GONE
        }
    }

    /**
     * Adds a viewport tag and CSS so the body fits the screen width. Images and tables are capped
     * at full width, and cells get borders.
     */
    fun wrapHtml(body: String): String = """
        <!DOCTYPE html><html><head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <style>body{font-size:15px;line-height:1.6;color:#333;padding:8px;}
        img{max-width:100%;height:auto;} table{border-collapse:collapse;width:100%;}
        td,th{border:1px solid #ddd;padding:6px;}</style></head>
        <body>$body</body></html>
    """.trimIndent()

    companion object {
        private const val EXTRA_ARTICLE_ID = "article_id"
        // This is the only place the article id is added to the Intent that onCreate reads.
        fun start(context: Context, articleId: Int) {
            context.startActivity(
                Intent(context, ArticleDetailActivity::class.java).putExtra(EXTRA_ARTICLE_ID, articleId),
            )
        }
    }
}
