/*
 * Holds the int codes, string keys and size limits shared by the SpeechSpilVoip wrapper. Each
 * nested class groups one family of codes: registration and call states, call-state reasons, media
 * callback types and statuses, network quality, device and system types, log levels and audio
 * payload types. Top-level fields hold length and count limits and the API return codes. The one
 * lookup, getMediaStopErrorMsg, turns an AudioMediaStatus failure code into a readable message,
 * using a SparseArray filled once when the class is initialized. SpeechSpilVoip compares incoming
 * callback ints against these constants, for example AudioMediaCallbackType in onAudioMediaState.
 */
package com.baidu.speech.spil.sdk.comm;

import android.util.SparseArray;

public class PhoneConstants {
    /**
     * Keyed by AudioMediaStatus values. SparseArray maps plain int keys without boxing them. Only
     * failure statuses get an entry; START_SUCCESS (0) and STOP_SUCCESS (2) are never put, so they
     * have no message.
     */
    private final static SparseArray<String> MEDIA_STOP_ERROR = new SparseArray<>();
    static {
        // Filled once during class initialization, before any call to getMediaStopErrorMsg can
        // run. The map is private and only written here, so its contents are fixed after this
        // block. OPEN_DEVICE_FAILED (4) and OPEN_DEVICE_INPUT_FAILED (5) share the same text.
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_START_FAILED,"start media engine failed");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_STOP_FAILED,"stop media engine stop failed");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_OPEN_DEVICE_FAILED,"failed to setup audio input device");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_OPEN_DEVICE_INPUT_FAILED,"failed to setup audio input device");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_OPEN_DEVICE_OUTPUT_FAILED,"failed to setup audio output device");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_SOCKET_FAILED,"failed to setup socket");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_RECV_PACKET_TIMEOUT,"no incoming packets from socket for a long time");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_RECORD_TIMEOUT,"no audio input from device for a long time");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_PLAY_TIMEOUT,"no output requested from device for a long time");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_SEND_PACKET_TIMEOUT,"not sending packets for a long time");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_SEND_PACKET_FAILED,"UDP send failure");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_RECV_PACKET_CORRUPTED,"received packets can't be interpreted");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_RECV_PACKET_UNSUPPORTED,"received packets are not supported");
        MEDIA_STOP_ERROR.put(AudioMediaStatus.SPIL_SDK_AUDIO_MEDIA_GENERAL_FAILED,"general failed status");
    }

    /**
     * SparseArray.get returns null for a key with no entry. For example, 8 gives "no incoming
     * packets from socket for a long time", while 0, 2 or any unknown code gives null. Callers
     * must handle null before using the result as text.
     */
    public static String getMediaStopErrorMsg(int errorCode){
        return MEDIA_STOP_ERROR.get(errorCode);
    }

    /**
     * Values arrive as registerStatus in SpeechSpilVoip.onRegistState. Register and unregister
     * each have their own success and failure codes, so 0 means an unregister succeeded; it is not
     * a general "none" value.
     */
    public static class RegisterState
    {
        public static final int SPIL_SDK_ACCOUNT_UNREGISTER_SUCCESS = 0;              // unregisted
        public static final int SPIL_SDK_ACCOUNT_REGISTER_SUCCESS = 1;                // registered
        public static final int SPIL_SDK_ACCOUNT_REGISTER_FAILED = 2;                 // regist failed
        public static final int SPIL_SDK_ACCOUNT_UNREGISTER_FAILED = 3;               // unregist failed
    }

    /**
     * These arrive as callState in onCallState. INIT is 100, outside the contiguous 0 to 4 run, so
     * a range check such as state <= DISCONNECTED leaves it out.
     */
    public static class CallState
    {
        public static final int SPIL_SDK_CALL_STATE_CALLING = 0;            // call
        public static final int SPIL_SDK_CALL_STATE_INCOMING = 1;           // incoming
        public static final int SPIL_SDK_CALL_STATE_RING = 2;               // ring
        public static final int SPIL_SDK_CALL_STATE_CONNECTED = 3;          // connected
        public static final int SPIL_SDK_CALL_STATE_DISCONNECTED = 4;       // dis connected
        public static final int SPIL_SDK_CALL_STATE_INIT = 100;               // initializing
    }

    /**
     * Paired with CallState as the resultCode of onCallState. 0 is success, 1 to 16 are specific
     * reasons, and UNKNOWN jumps to 100. A reason outside this set therefore cannot be found by
     * indexing from 0.
     */
    public static class CallStateReason
    {
        public static final int SPIL_SDK_CALL_STATE_REASON_SUCCESS = 0;             // success
        public static final int SPIL_SDK_CALL_STATE_REASON_BUSY = 1;                // busy
        public static final int SPIL_SDK_CALL_STATE_REASON_REJECT = 2;              // rejected
        public static final int SPIL_SDK_CALL_STATE_REASON_TIMEOUT = 3;             // timeout
        public static final int SPIL_SDK_CALL_STATE_REASON_USER_NOT_ONLINE = 4;     // user not online
        public static final int SPIL_SDK_CALL_STATE_REASON_MEDIA_RESOURCE_FAILED = 5;// media resouce failed
        public static final int SPIL_SDK_CALL_STATE_REASON_NETWORK_FAILED = 6;      // network failed
        public static final int SPIL_SDK_CALL_STATE_REASON_CANCEL = 7;              // cancel
        public static final int SPIL_SDK_CALL_STATE_REASON_MAKE_CALL_FAILED = 8;    // make call failed
        public static final int SPIL_SDK_CALL_STATE_REASON_JOIN_CONF_FAILED = 9;    // join conf failed
        public static final int SPIL_SDK_CALL_STATE_REASON_OPEN_AUDIO_DEVICE_FAILED = 10;// open audio device failed
        public static final int SPIL_SDK_CALL_STATE_REASON_START_AUDIO_ENGINE_FAILED = 11;// start audio engine failed
        public static final int SPIL_SDK_CALL_STATE_REASON_DEVICE_CAPTURE_ERROR = 12; // device capture error
        public static final int SPIL_SDK_CALL_STATE_REASON_REJECTED = 13;            // you are be rejected
        public static final int SPIL_SDK_CALL_STATE_REASON_MEDIA_TIMEOUT = 14;       // media timout

        public static final int SPIL_SDK_CALL_STATE_REASON_KICK_BY_OTHERS = 15;      // other kick you
        public static final int SPIL_SDK_CALL_STATE_REASON_CANCEL_BY_SELF = 16;      // cancel by self
        public static final int SPIL_SDK_CALL_STATE_REASON_UNKNOWN = 100;           // unknown
    }

    /**
     * These are the values of the state argument of SpeechSpilVoip.onAudioMediaState. Value 2
     * (NETWORK_STATUS_CHANGED) is routed to the listener's onNetworkStatusChanged; every other
     * value goes to onAudioMediaState.
     */
    public static class AudioMediaCallbackType
    {
        public static final int SPIL_SDK_AUDIO_MEDIA_ON_MEDIA_ENGINE_START_CB = 0;          // media engine start
        public static final int SPIL_SDK_AUDIO_MEDIA_ON_MEDIA_ENGINE_STOP_CB = 1;           // media engine stop
        public static final int SPIL_SDK_AUDIO_MEDIA_ON_NETWORK_STATUS_CHANGED_CB = 2;      // network status changed
        public static final int SPIL_SDK_AUDIO_MEDIA_ON_SPEAKER_CHANGED_CB = 3;            // speaker report
        public static final int SPIL_SDK_AUDIO_MEDIA_ON_LOSS_RATE_CHANGED_CB = 4;           // loss rate report
        public static final int SPIL_SDK_AUDIO_MEDIA_ON_MEDIA_STATUS_CB = 5;                // audio engine status
    }

    /**
     * These values are the keys of MEDIA_STOP_ERROR. They run from 0 to 14 and then jump to
     * GENERAL_FAILED at 100.
     */
    public static class AudioMediaStatus
    {
        public static final int SPIL_SDK_AUDIO_MEDIA_START_SUCCESS = 0;             // start engine success
        public static final int SPIL_SDK_AUDIO_MEDIA_START_FAILED = 1;              // start engine failed
        public static final int SPIL_SDK_AUDIO_MEDIA_STOP_SUCCESS = 2;              // stop engine success
        public static final int SPIL_SDK_AUDIO_MEDIA_STOP_FAILED = 3;               // stop engine failed
        public static final int SPIL_SDK_AUDIO_MEDIA_OPEN_DEVICE_FAILED = 4;        // open device failed
        public static final int SPIL_SDK_AUDIO_MEDIA_OPEN_DEVICE_INPUT_FAILED = 5;  // open input device failed
        public static final int SPIL_SDK_AUDIO_MEDIA_OPEN_DEVICE_OUTPUT_FAILED = 6; // open output device failed
        public static final int SPIL_SDK_AUDIO_MEDIA_SOCKET_FAILED = 7;             // socket failed
        public static final int SPIL_SDK_AUDIO_MEDIA_RECV_PACKET_TIMEOUT = 8;       // receive packet timeout
        public static final int SPIL_SDK_AUDIO_MEDIA_RECORD_TIMEOUT = 9;            // record timeout
        public static final int SPIL_SDK_AUDIO_MEDIA_PLAY_TIMEOUT = 10;              // play sound timeout
        public static final int SPIL_SDK_AUDIO_MEDIA_SEND_PACKET_TIMEOUT = 11;      // send packet timeout
        public static final int SPIL_SDK_AUDIO_MEDIA_SEND_PACKET_FAILED = 12;       // send packet failed
        public static final int SPIL_SDK_AUDIO_MEDIA_RECV_PACKET_CORRUPTED = 13;    // receive packet corrupted
        public static final int SPIL_SDK_AUDIO_MEDIA_RECV_PACKET_UNSUPPORTED = 14;  // receive packet unsupported
        public static final int SPIL_SDK_AUDIO_MEDIA_GENERAL_FAILED = 100;           // general failed
    }

    /**
     * When the callback type is NETWORK_STATUS_CHANGED, onAudioMediaState passes one of these as
     * result. The values rise from GOOD at 0 to NOTUSABLE at 3.
     */
    public static class AudioMediaNetworkStatus
    {
        public static final int SPIL_SDK_MEDIA_NETWORK_GOOD_STATUS = 0;
        public static final int SPIL_SDK_MEDIA_NETWORK_BAD_STATUS = 1;
        public static final int SPIL_SDK_MEDIA_NETWORK_VERYBAD_STATUS = 2;
        public static final int SPIL_SDK_MEDIA_NETWORK_NOTUSABLE_STATUS = 3;
    }


    public static class DeviceType
    {
        public static final int SPIL_SDK_DEV_TYPE_MOBILE = 0;
        /**
         * This constant is spelled with TPYE, unlike its neighbours, and references must use that
         * exact spelling.
         */
        public static final int SPIL_SDK_DEV_TPYE_BOX = 1;
        public static final int SPIL_SDK_DEV_TYPE_PC = 2;
        public static final int SPIL_SDK_DEV_TYPE_PSTN = 3;
    }

    /**
     * String keys rather than codes. The string value is what any map or JSON lookup sees, not the
     * constant name: USER_ID resolves to "uerId".
     */
    public static class Phone {
        public static final String USER_ID = "uerId";
        public static final String STATE = "state";
        public static final String CALL_INDEX = "callIndex";
        public static final String TIMEOUT = "timeout";
        public static final String REMOTE_USER_NAME = "remoteUserName";
        public static final String COUNT = "count";
        public static final String PARTY_USER_NAME = "partyUserName";
    }

    public static class SystemType
    {
        public static final int SPIL_SDK_SYSTEM_TYPE_ANDROID = 0;
        public static final int SPIL_SDK_SYSTEM_TYPE_IOS = 1;
        public static final int SPIL_SDK_SYSTEM_TYPE_LINUX = 2;
        public static final int SPIL_SDK_SYSTEM_TYPE_WINDOWS = 3;
        public static final int SPIL_SDK_SYSTEM_TYPE_MAC = 4;
    }

    /**
     * These limits are public static but not final. Each use reads the current field, javac does
     * not inline them, and any code can reassign them.
     */
    public static int MAX_USER_NAME_LENGTH = 64;
    public static int MAX_USER_TOKEN_LENGTH = 64;
    public static int MAX_DEV_ID_LENGTH = 64;
    public static int MAX_SPEAKER_ID_LENGTH = 64;
    public static int MAX_PHONE_NUM_LENGTH = 16;
    public static int MAX_HOST_LENGTH = 128;
    /**
     * A count of callees, unlike the neighbouring fields, which are string lengths.
     */
    public static int MAX_CALLEE_NUM = 4;
    public static int MAX_LOG_NAME_LENGTH = 256;
    public static int MAX_LOG_PATH_LENGTH = 256;
    public static int MAX_CALL_STRATEGY_NUM = 10;

    /**
     * API return codes: 0 is success and negatives are errors, grouped in bands -1 to -15, -30 to
     * -32, -50 and -100. Only ACCOUNT_NOT_REGISTER is final, so it is the only one that is a
     * compile-time constant and can serve as a switch case label.
     */
    public static int SPIL_API_SUCCESS_CODE = 0;
    public static int SPIL_API_ERROR_SDK_NOT_RUNNING = -1;
    public static int SPIL_API_ERROR_TOO_MANY_CLD_PARTY = -2;
    public static int SPIL_API_ERROR_ACCOUNT_NOT_READY = -3;
    public static final int SPIL_API_ERROR_ACCOUNT_NOT_REGISTER = -4;
    public static int SPIL_API_ERROR_CLD_PARTY_REPEATED = -5;
    public static int SPIL_API_ERROR_NO_FREE_CALL_CHANNEL = -6;
    public static int SPIL_API_ERROR_CANT_FIND_CALL_CHANNEL = -7;
    public static int SPIL_API_ERROR_CALL_CHANNEL_NOT_USED = -8;
    public static int SPIL_API_ERROR_CALL_DIRECTION_WRONG = -9;
    public static int SPIL_API_ERROR_CALL_STATE_WRONG = -10;
    public static int SPIL_API_ERROR_PARAM_INVALID = -11;
    public static int SPIL_API_ERROR_LOG_CREATE_FAILED = -12;
    public static int SPIL_API_ERROR_CALL_ENDPOINT_INIT_FAILED = -13;
    public static int SPIL_API_ERROR_ACCOUNT_INIT_FAILED = -14;
    public static int SPIL_API_ERROR_ACCOUNT_REGIST_FAILED = -15;
    public static int SPIL_API_ERROR_SDK_ALREADY_RUNNING = -30;
    public static int SPIL_API_ERROR_SDK_CREATE_FAILED = -31;
    public static int SPIL_API_ERROR_SDK_DESTROY_FAILED = -32;
    public static int SPIL_API_ERROR_CREATE_AUDIO_ENGINE_FAILED = -50;
    public static int SPIL_API_ERROR_OTHER_ERROR_FAILED = -100;


    /**
     * Ascending from NON (0) to VERBOSE (5), so each level's value is one above the previous.
     */
    public static class SdkLogLevel
    {
        public static final int SPIL_SDK_LOG_LEVEL_NON = 0;
        public static final int SPIL_SDK_LOG_LEVEL_ERROR = 1;
        public static final int SPIL_SDK_LOG_LEVEL_WARNING = 2;
        public static final int SPIL_SDK_LOG_LEVEL_INFO = 3;
        public static final int SPIL_SDK_LOG_LEVEL_DEBUG = 4;
        public static final int SPIL_SDK_LOG_LEVEL_VERBOSE = 5;
    }

    /**
     * The values are not contiguous: 0, then 17 and 19 to 24, with no constant for 18. Code that
     * maps a payload type must use explicit values, not array indexes.
     */
    public static class AudioPayloadType
    {
        public static final int AUDIO_CODEC_G711 = 0;
        public static final int AUDIO_CODEC_OPUS_8KHZ = 17;
        public static final int AUDIO_CODEC_OPUS_16KHZ = 19;
        public static final int AUDIO_CODEC_OPUS_48KHZ = 20;
        public static final int AUDIO_CODEC_OPUS_SCALE_16KHZ = 21;
        public static final int AUDIO_CODEC_OPUS_SCALE_24KHZ = 22;
        public static final int AUDIO_CODEC_OPUS_SCALE_32KHZ = 23;
        public static final int AUDIO_CODEC_OPUS_SCALE_48KHZ = 24;
    }
}
