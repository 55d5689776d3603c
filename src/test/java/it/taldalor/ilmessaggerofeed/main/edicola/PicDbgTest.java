package it.taldalor.ilmessaggerofeed.main.edicola;

import static org.robolectric.Shadows.shadowOf;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import it.taldalor.Config;
import it.taldalor.utility.network.NetworkUtilities;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PicDbgTest {
    @Test
    public void t() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; StubServer.start();
        android.content.Context c = RuntimeEnvironment.getApplication();
        ImageView iv = new ImageView(c);
        Picasso p = new Picasso.Builder(c).downloader(new OkHttp3Downloader(NetworkUtilities.getUserAgentClient(c.getPackageName())))
            .listener((pi, uri, e) -> { System.out.println("PICFAIL " + uri); e.printStackTrace(System.out); }).loggingEnabled(true).build();
        p.load(Uri.parse(Config.getUrlDeploy(c) + "issues/ILM/NAZ/20261217/cover.png")).into(iv);
        for (int i = 0; i < 300 && iv.getDrawable() == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        System.out.println("PICRESULT " + iv.getDrawable() + " " + Config.getUrlDeploy(c));
        StubServer.stop();
    }
}
