/*
 * Plays the video named by the "url" string extra in a VideoView with standard playback controls.
 * On a playback error it shows a message whose second callback tries to hand the same path to an
 * external app through a FileProvider content URI, and closes the screen if that fails.
 */
package com.belrolin.mvp.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import androidx.core.content.FileProvider
import com.belrolin.mvp.R
import com.belrolin.mvp.ui.base.BaseActivity
import java.io.File

class VideoPlayerActivity : BaseActivity() {

    /**
     * Finishing here keeps the player from resuming after it leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        val mediaController = MediaController(this)
        val videoview=findViewById<VideoView>(R.id.videoView)
        mediaController.setAnchorView(videoview)
        mediaController.setMediaPlayer(videoview)
        mediaController.setEnabled(true)
        videoview.setMediaController(mediaController)
        // The same extra is parsed as a URI here but treated as a file path in the error handler.
        videoview.setVideoURI(Uri.parse(intent.getStringExtra("url")))
        videoview.requestFocus()
        videoview.setOnPreparedListener(VideoPreparedListener(videoview))
        // Returning true marks the error as handled, so the completion listener is not called.
        videoview.setOnErrorListener { mp, what, extra ->
            showErrorMessage("File type not supported!",{

            },{
                // Offer to open the file in an external video app
                try {
                    // Throws if the extra is missing or the file lies outside the provider's
                    // configured paths; the outer catch shows a message and finishes.
                    val videoURI = FileProvider.getUriForFile(
                        this,
                        "com.officechat.provider",
                        File(intent.getStringExtra("url"))
                    )

                    val target = Intent(Intent.ACTION_VIEW)
                    target.setDataAndType(videoURI, "video/*")
                    // Assigning replaces all earlier flags, so it must come before the addFlags
                    // calls.
                    target.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // Lets the receiving app read the content URI.
                    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    try {
                        startActivity(target)
                    } catch (e: ActivityNotFoundException) {
                        showErrorMessage("You may not have a proper app for viewing this content.",{
                            finish()
                        })
                    }
                } catch (e: Exception) {
                    showErrorMessage("You may not have a proper app for viewing this content.",{
                        finish()
                    })
                }

            },"","Ok")
            true
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
    }

}
