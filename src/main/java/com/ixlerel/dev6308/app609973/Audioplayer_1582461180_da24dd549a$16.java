package com.ixlerel.dev6308.app609973;

final class Audioplayer_1582461180_da24dd549a$16 implements StreamInfoTask.LoadListener {
    
    final Audioplayer_1582461180_da24dd549a this$0;
	final AudioItem val$item;
    
    Audioplayer_1582461180_da24dd549a$16(Audioplayer_1582461180_da24dd549a param1, AudioItem param2) {
        this.this$0 = param1;
        this.val$item = param2;
    }
    
    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Audioplayer_1582461180_da24dd549a.onStreamInfoLoaded(this.this$0, this.val$item, streamInfo);
    }
    
    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 store the message. Every other code is ignored here.
        if(errorCode != -3 && errorCode != -1) return;
        this.this$0.errorMessage = errorMessage;
    }
}
