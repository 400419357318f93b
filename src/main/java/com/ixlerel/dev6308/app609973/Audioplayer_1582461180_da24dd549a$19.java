package com.ixlerel.dev6308.app609973;

import android.widget.Toast;

final class Audioplayer_1582461180_da24dd549a$19 implements Runnable {
    
    final Audioplayer_1582461180_da24dd549a this$0;
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. Dialog 2 is not shown on this failure path.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }


    Audioplayer_1582461180_da24dd549a$19(Audioplayer_1582461180_da24dd549a param1) {
        this.this$0 = param1;
    }
}
