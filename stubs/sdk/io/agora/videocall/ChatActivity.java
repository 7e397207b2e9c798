// Stand-in for the Agora video call demo screen (io.agora.videocall.ChatActivity, Agora SDK),
// which is not served by any registry: it only tells the user that video calls are unavailable.
package io.agora.videocall;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ChatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setText("视频通话不可用");
        setContentView(tv);
    }
}
