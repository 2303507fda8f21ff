// Stand-in for the OpenTok SDK's MediaUtils: which video codecs this device's MediaCodecList offers.
package com.opentok.android;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public class MediaUtils {

    public enum VideoCodecType {
        VIDEO_CODEC_VP8("video/x-vnd.on2.vp8"),
        VIDEO_CODEC_H264("video/avc");

        final String mimeType;

        VideoCodecType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    public static class SupportedCodecs {
        public final List<VideoCodecType> videoEncoderCodecs = new ArrayList<>();
        public final List<VideoCodecType> videoDecoderCodecs = new ArrayList<>();
    }

    public static SupportedCodecs getSupportedCodecs(Context context) {
        SupportedCodecs codecs = new SupportedCodecs();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            List<VideoCodecType> list = info.isEncoder() ? codecs.videoEncoderCodecs : codecs.videoDecoderCodecs;
            for (String type : info.getSupportedTypes()) {
                for (VideoCodecType codec : VideoCodecType.values()) {
                    if (codec.mimeType.equalsIgnoreCase(type) && !list.contains(codec)) {
                        list.add(codec);
                    }
                }
            }
        }
        return codecs;
    }
}
