/*
 * Inflates the add-text layout and fills its colour strip with one tappable swatch per entry in
 * COLORS. On the done button it hands the typed text and the chosen colour to the listener set
 * through setOnTextEditorListener. show creates and shows the dialog in one call. The listener is
 * read only when done is tapped, so it can be set on the returned fragment after showing.
 */
package com.belrolin.mvp.photoEditor

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.belrolin.mvp.R

/** Dialog to type a text and pick its colour; the result goes to the TextEditor listener. */
class TextEditorDialogFragment : DialogFragment() {

    interface TextEditor {
        fun onDone(inputText: String, colorCode: Int)
    }

    private var textEditor: TextEditor? = null
    /**
     * Stays white until a swatch is tapped; a tap updates both this value and the input's preview
     * colour.
     */
    private var colorCode = Color.WHITE

    fun setOnTextEditorListener(textEditor: TextEditor) {
        this.textEditor = textEditor
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.add_text_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val etText = view.findViewById<EditText>(R.id.add_text_edit_text)
        val llColors = view.findViewById<LinearLayout>(R.id.llColors)
        for (color in COLORS) {
            val swatch = View(requireContext())
            swatch.setBackgroundColor(color)
            // Zero width with weight 1 shares the strip equally among the swatches; 64 is raw
            // pixels, not dp.
            swatch.layoutParams = LinearLayout.LayoutParams(0, 64, 1f)
            swatch.setOnClickListener {
                colorCode = color
                etText.setTextColor(color)
            }
            llColors.addView(swatch)
        }
        // Applied once, so the input previews the default colour before any swatch is tapped.
        etText.setTextColor(colorCode)
        view.findViewById<View>(R.id.add_text_done_tv).setOnClickListener {
            dismiss()
            val inputText = etText.text.toString()
            // Empty input closes the dialog without calling the listener, and a null listener is
            // skipped as well.
            if (inputText.isNotEmpty()) textEditor?.onDone(inputText, colorCode)
        }
    }

    companion object {
        const val TAG = "TextEditorDialogFragment"
        private val COLORS = intArrayOf(Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE)

        @JvmStatic
        fun show(appCompatActivity: AppCompatActivity): TextEditorDialogFragment {
            val fragment = TextEditorDialogFragment()
            // Tagged with TAG, so the fragment manager can find this dialog later.
            fragment.show(appCompatActivity.supportFragmentManager, TAG)
            return fragment
        }
    }
}
