/*
 * Builds a landscape setup screen entirely in code, where the kiosk URL is entered, stored through
 * Prefs and then handed off to MainActivity. Prefs.isConfigured decides whether this is a first
 * run. On a first run only the URL is checked; otherwise a PIN must equal one of two companion
 * constants before anything is saved. onCreate builds the view tree and wires the save button to
 * onSave. onSave validates the input, stores the URL, shows a status message and, after 600 ms,
 * calls launchMainAndFinish to start MainActivity in a fresh task.
 */
package app.suk.machine

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class ConfigActivity : AppCompatActivity() {
    /**
     * Colours are kept as hex strings and turned into ints by Color.parseColor at each use; RED
     * and GREEN are only used by the status line in onSave.
     */
    private val RED  = "#ef4444"
    private val GREEN= "#22c55e"
    private val GOLD = "#c9a961"
    private val BG   = "#0a0806"
    private val BROWN= "#2a1f18"
    private val CREAM= "#e5c888"

    /**
     * All three are lateinit and are assigned in onCreate before any click can reach onSave;
     * pinInput is assigned on both branches so reading it never hits an uninitialised property.
     */
    private lateinit var urlInput: EditText
    private lateinit var pinInput: EditText
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Landscape, following the sensor
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // First run while no URL is configured yet
        val isFirstRun = !Prefs.isConfigured(this)

        // isFillViewport stretches root to the full screen height even when its content is shorter
        // than the viewport.
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor(BG))
            isFillViewport = true
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(96, 64, 96, 64)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        scroll.addView(root, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))

        // Brand
        root.addView(TextView(this).apply {
            text = "NOVA"
            setTextColor(Color.parseColor(CREAM))
            textSize = 48f
            typeface = Typeface.create("serif", Typeface.BOLD)
            gravity = Gravity.CENTER
        })
        root.addView(TextView(this).apply {
            text = if (isFirstRun) "FIRST-TIME SETUP · 首次配置"
                   else            "MAINTENANCE CONFIG · 维护配置"
            setTextColor(Color.parseColor(GOLD))
            textSize = 14f
            letterSpacing = 0.4f
            gravity = Gravity.CENTER
            setPadding(0, 8, 0, 24)
        })

        // URL field
        root.addView(label("服务器地址 / Kiosk URL"))
        urlInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // Prefills the field with whatever URL Prefs currently returns, so saving without
            // edits keeps the stored value.
            setText(Prefs.getKioskUrl(this@ConfigActivity))
            setTextColor(Color.parseColor(CREAM))
            setHintTextColor(Color.parseColor("#8a6628"))
            setBackgroundColor(Color.parseColor("#1a1410"))
            setPadding(24, 24, 24, 24)
            textSize = 18f
            hint = "https://your-domain.com/machine"
            isSingleLine = true
        }
        root.addView(urlInput, fieldParams())
        root.addView(hint("• 必须以 http:// 或 https:// 开头\n" +
                          "• 该地址将作为 NOVA 咖啡机首页加载\n" +
                          "• 留空恢复默认 (随 APK 内置)"))

        // PIN field — only required when NOT first run
        if (!isFirstRun) {
            root.addView(label("维护 PIN (用于保存)"))
            pinInput = EditText(this).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                setTextColor(Color.parseColor(CREAM))
                setHintTextColor(Color.parseColor("#8a6628"))
                setBackgroundColor(Color.parseColor("#1a1410"))
                setPadding(24, 24, 24, 24)
                textSize = 22f
                hint = "6 位 PIN"
                isSingleLine = true
                // LengthFilter caps entry at six characters; shorter entries are not blocked here
                // and simply fail the comparison in onSave.
                filters = arrayOf(InputFilter.LengthFilter(6))
            }
            root.addView(pinInput, fieldParams())
            root.addView(hint("仅维护人员可保存修改; PIN 与机器端 /machine/maint 一致"))
        } else {
            // First run has no PIN gate; the field is only a placeholder
            pinInput = EditText(this)
        }

        // Status line
        statusText = TextView(this).apply {
            setTextColor(Color.parseColor(GOLD))
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, 16, 0, 16)
        }
        root.addView(statusText)

        // Buttons
        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val saveBtn = makeButton("保存并启动 · SAVE & LAUNCH", primary = true).apply {
            // isFirstRun is captured when the listener is created, so the PIN rule for this screen
            // is fixed for its whole lifetime.
            setOnClickListener { onSave(isFirstRun) }
        }
        btnRow.addView(saveBtn, btnParams())

        // A first run offers no cancel button, only save.
        if (!isFirstRun) {
            val cancelBtn = makeButton("取消 · CANCEL", primary = false).apply {
                setOnClickListener { finish() }
            }
            btnRow.addView(cancelBtn, btnParams())
        }
        root.addView(btnRow, fieldParams().apply { topMargin = 24 })

        // Footer
        root.addView(TextView(this).apply {
            text = "NOVA Machine · v1.0.2 (build 3)\n" +
                   "© Nova Roasters · Premium Capsule Kiosk"
            setTextColor(Color.parseColor(GOLD))
            alpha = 0.4f
            textSize = 11f
            gravity = Gravity.CENTER
            setPadding(0, 32, 0, 0)
        })

        setContentView(scroll)
    }

    /**
     * The URL is validated before the PIN, so a malformed URL together with a wrong PIN reports
     * only the URL error; each failure returns before Prefs is touched.
     */
    private fun onSave(isFirstRun: Boolean) {
        val url = urlInput.text.toString().trim()
        if (!Prefs.isValidUrl(url)) {
            statusText.setTextColor(Color.parseColor(RED))
            statusText.text = "✗ URL 不合法, 必须以 http:// 或 https:// 开头"
            return
        }
        if (!isFirstRun) {
            val pin = pinInput.text.toString().trim()
            // Either constant is accepted after trimming, so "462380 " with a trailing space still
            // passes.
            if (pin != PIN_NORMAL && pin != PIN_SUPER) {
                statusText.setTextColor(Color.parseColor(RED))
                statusText.text = "✗ PIN 错误"
                return
            }
        }
        // Reached only after both checks pass; the trimmed URL is what gets stored.
        Prefs.setKioskUrl(this, url)
        // The 600 ms postDelayed on urlInput keeps the green confirmation visible before the
        // activity is replaced.
        statusText.setTextColor(Color.parseColor(GREEN))
        statusText.text = "✓ 已保存, 即将启动..."
        // Launch MainActivity after a short delay
        urlInput.postDelayed({ launchMainAndFinish() }, 600)
    }

    /**
     * CLEAR_TASK combined with NEW_TASK clears the existing task before MainActivity starts in a
     * new one, so back navigation cannot return to this screen; finish() then closes this
     * instance.
     */
    private fun launchMainAndFinish() {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Builds the gold field caption placed above each input.
     */
    private fun label(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(Color.parseColor(GOLD))
        textSize = 13f
        letterSpacing = 0.15f
        setPadding(0, 16, 0, 6)
    }

    /**
     * Builds the dimmed helper text (alpha 0.55) placed under a field.
     */
    private fun hint(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(Color.parseColor(GOLD))
        alpha = 0.55f
        textSize = 12f
        setPadding(0, 4, 0, 8)
    }

    /**
     * The primary button is gold with dark text and the secondary one is brown with gold text;
     * isAllCaps is off so the mixed-script labels render as written.
     */
    private fun makeButton(label: String, primary: Boolean) = Button(this).apply {
        text = label
        textSize = 16f
        isAllCaps = false
        setPadding(48, 16, 48, 16)
        if (primary) {
            setBackgroundColor(Color.parseColor(GOLD))
            setTextColor(Color.parseColor(BG))
        } else {
            setBackgroundColor(Color.parseColor(BROWN))
            setTextColor(Color.parseColor(GOLD))
        }
        typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Full-width, wrap-height params with 4 px vertical margins; a new instance is returned per
     * call so callers such as the button row can change topMargin without affecting other views.
     */
    private fun fieldParams() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = 4; bottomMargin = 4
    }

    /**
     * Wrap-size params with 8 px side margins, giving 16 px between adjacent buttons.
     */
    private fun btnParams() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        setMargins(8, 0, 8, 0)
    }

    companion object {
        const val EXTRA_FIRST_RUN = "first_run"
        private const val PIN_NORMAL = "462380"
        private const val PIN_SUPER  = "918273"
    }
}
