/*
 * Plays the URL of the Enrichment from the "enrichment" extra in a VideoView with a
 * MediaController, with its title above. Playback starts only in the prepared callback, after the
 * metadata and play events have gone to the AudiwebHandler singleton. Completion sends the end
 * event, and onPause sends stop only when it actually pauses a playing video.
 */
package it.taldalor.ilmessaggerofeed.flipper.enrichment.video

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.taldalor.audiweb.AudiwebHandler
import it.taldalor.flipper.models.enrichments.Enrichment
import it.taldalor.ilmessaggerofeed.R

/** Plays a page's video and reports it to Audiweb: metadata and play when ready, end when done, stop on leaving. */
open class EVideoOldSfogliatore : AppCompatActivity() {

    /**
     * Kept as a field so onPause can check and pause the same view that onCreate set up.
     */
    private lateinit var video: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enrichment_video)
        val enrichment = intent.getSerializableExtra("enrichment") as Enrichment
        findViewById<TextView>(R.id.enrichment_title).text = enrichment.title
        video = findViewById(R.id.enrichment_video)
        video.setMediaController(MediaController(this))
        video.setOnPreparedListener {
            // VideoView gives the duration in milliseconds, so dividing by 1000L reports whole
            // seconds; for example, 95500 ms gives 95.
            AudiwebHandler.getInstance().videoLoadMetaData(enrichment.id.toString(), enrichment.url,
                intent.getStringExtra("newspaper_description"), enrichment.title, video.duration / 1000L)
            AudiwebHandler.getInstance().videoPlay(intent.getStringExtra("newspaper"))
            video.start()
        }
        video.setOnCompletionListener { AudiwebHandler.getInstance().videoEnd() }
        // The URI is set last, so both listeners are registered before preparation can complete.
        video.setVideoURI(Uri.parse(enrichment.url))
    }

    override fun onPause() {
        // The check means no stop event is sent for a video that is already paused, finished or
        // not yet started.
        if (video.isPlaying) {
            video.pause()
            AudiwebHandler.getInstance().videoStop()
        }
        super.onPause()
    }
}
