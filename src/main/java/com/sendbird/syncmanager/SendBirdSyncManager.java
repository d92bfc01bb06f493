/*
 * Holds the process-wide sync manager. setup() creates or reconfigures the single instance,
 * initializes preferences, the database and the channel and message managers, then runs the
 * channel, message and failed-message setups in sequence before reporting to the caller. Options
 * and its Builder carry capacity, resend and thread settings; once an Options object is passed to
 * setup, its own capacity and resend-policy setters stop taking effect. runOnUIThread delivers
 * callbacks on the UI thread, a single background executor or a given Handler, according to the
 * current options. resumeSync, pauseSync and both clearCache variants pass the call on to the
 * managers.
 */
package com.sendbird.syncmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *<P>
 *    <h1>Beginning</h1>
 *    {@link #setup(Context context, String userId, CompletionHandler completionHandler)} should be called before using {@link #getInstance()}.
 *</P>
 *
 *<P>
 *    <h1>Data Usage</h1>
 *    you should call {@link #resumeSync()} and {@link #pauseSync()} in Activity lifecycle respectively.
 *</P>
 *
 */
public class SendBirdSyncManager {
    final static private String VERSION = "1.1.14";
    /**
     * Bound to the main looper; it is the default callback target and the only one used before
     * setup.
     */
    private static final Handler sUIThreadHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = SendBirdSyncManager.class.getSimpleName();
    /**
     * When true, the Builder setters for failed-message count, retention days and resend retry
     * count also accept zero and negative values.
     */
    static protected boolean TEST_MODE = false;
    /**
     * Null until the first setup with a non-null context and user id; getInstance throws until
     * then.
     */
    private static SendBirdSyncManager sInstance;
    /**
     * Static, so it is independent of the instance; setup sets it and reset empties it.
     */
    private static String sCurrentUserId;
    private Options mOptions;
    /**
     * Starts false, so the first resumeSync pauses the managers before resuming them.
     */
    boolean mIsPaused = false;
    /**
     * Created once with the instance and kept across later setups; SINGLE_THREAD delivery queues
     * callbacks here, so they run one at a time in submission order.
     */
    private ExecutorService mEventExecutorService;

    public static String getSDKVersion() {
        return VERSION;
    }

    public enum MessageResendPolicy {
        NONE,

        MANUAL,

        AUTOMATIC
    }

    /**
     * <P>
     * Options for Synchronizing message.
     * </P>
     * <P>
     * This option class should be given when calling {@link SendBirdSyncManager#setup(Context, String, Options, CompletionHandler)}
     * This renews the existing options or creates new ones if it doesn't exist.
     * </P>
     *
     */
    public static class Options {
        /**
         * Used as the "unlimited" default for capacity and for the automatic resend retry count.
         */
        public static final int INFINITE = Integer.MAX_VALUE;

        private int mMessageCollectionCapacity;
        private int mMaxFailedMessageCountPerChannel;
        private int mFailedMessageRetentionDays;
        private int mAutomaticMessageResendRetryCount;
        private MessageResendPolicy mMessageResendPolicy;
        private ThreadOption mThreadOption;
        private Handler mHandlerForThreadOption;
        /**
         * Set by setup; once true, setMessageCollectionCapacity and setMessageResendPolicy on this
         * object return without change, while setThreadOption does not check it.
         */
        private boolean mIsSetup = false;

        /**
         * Leaves the failed-message count, retention days and retry count at 0 and the handler
         * null, unlike the Builder defaults of 20, 7 and INFINITE.
         */
        public Options() {
            mMessageCollectionCapacity = INFINITE;
            mMessageResendPolicy = MessageResendPolicy.NONE;
            mThreadOption = ThreadOption.UI_THREAD;
        }

        private Options(int messageCollectionCapacity, MessageResendPolicy messageResendPolicy, ThreadOption threadOption, Handler handler, int maxFailedMessageCountPerChannel, int failedMessageRetentionDays, int automaticMessageResendRetryCount) {
            mMessageCollectionCapacity = messageCollectionCapacity;
            mMessageResendPolicy = messageResendPolicy;
            mThreadOption = threadOption;
            mHandlerForThreadOption = handler;
            mMaxFailedMessageCountPerChannel = maxFailedMessageCountPerChannel;
            mFailedMessageRetentionDays = failedMessageRetentionDays;
            mAutomaticMessageResendRetryCount = automaticMessageResendRetryCount;
        }

        public int getMessageCollectionCapacity() {
            return mMessageCollectionCapacity;
        }

        /**
         * Values below 200 are logged and ignored, keeping the previous capacity; for example 150
         * leaves INFINITE in place, while 200 is accepted.
         */
        public void setMessageCollectionCapacity(int messageCollectionCapacity) {
            if (mIsSetup) {
                return;
            }

            if (messageCollectionCapacity < 200) {
                Logger.e(TAG, "setMessageCollectionCapacity. input value should be larger than 200. your input is " + messageCollectionCapacity);
                return;
            }

            mMessageCollectionCapacity = messageCollectionCapacity;
        }

        public MessageResendPolicy getMessageResendPolicy() {
            return mMessageResendPolicy;
        }

        public void setMessageResendPolicy(MessageResendPolicy messageResendPolicy) {
            if (mIsSetup) {
                return;
            }

            mMessageResendPolicy = messageResendPolicy;
        }
        public int getMaxFailedMessageCountPerChannel() {
            return mMaxFailedMessageCountPerChannel;
        }
        public int getFailedMessageRetentionDays() {
            return mFailedMessageRetentionDays;
        }
        public int getAutomaticMessageResendRetryCount() {
            return mAutomaticMessageResendRetryCount;
        }

        public enum ThreadOption {
            UI_THREAD,
            SINGLE_THREAD,
            HANDLER
        }

        /**
         * A null option is ignored. The handler is stored only together with HANDLER, so switching
         * to another option keeps any earlier handler, and HANDLER with a null handler makes
         * runOnUIThread post nothing.
         */
        public void setThreadOption(ThreadOption threadOption, Handler handler) {
            if (threadOption != null) {
                mThreadOption = threadOption;
                if (threadOption == ThreadOption.HANDLER) {
                    mHandlerForThreadOption = handler;
                }
            }
        }
        public ThreadOption getThreadOption() {
            return mThreadOption;
        }

        /**
         * Package-private so only the sync manager's own code, such as setup, can lock the
         * setters.
         */
        void setSetup(boolean isSetup) {
            mIsSetup = isSetup;
        }

        /**
         * Defaults are unlimited capacity, 20 failed messages per channel, 7 retention days,
         * unlimited resend retries, policy NONE and UI-thread delivery. Invalid values are ignored
         * instead of rejected, and every setter returns the builder for chaining.
         */
        public static class Builder {
            private int mMessageCollectionCapacity;
            private int mMaxFailedMessageCountPerChannel;
            private int mFailedMessageRetentionDays;
            private int mAutomaticMessageResendRetryCount;
            private MessageResendPolicy mMessageResendPolicy;
            private ThreadOption mThreadOption;
            private Handler mHandlerForThreadOption;

            public Builder() {
                mMessageCollectionCapacity = Options.INFINITE;
                mMaxFailedMessageCountPerChannel = 20;
                mFailedMessageRetentionDays = 7;
                mAutomaticMessageResendRetryCount = Options.INFINITE;
                mMessageResendPolicy = MessageResendPolicy.NONE;
                mThreadOption = ThreadOption.UI_THREAD;
            }

            /**
             * Applies the same 200 minimum as Options, but always returns the builder even when
             * the value is ignored.
             */
            public Builder setMessageCollectionCapacity(int messageCollectionCapacity) {
                if (messageCollectionCapacity < 200) {
                    Logger.e(TAG, "setMessageCollectionCapacity. input value should be larger than 200. your input is " + messageCollectionCapacity);
                } else {
                    mMessageCollectionCapacity = messageCollectionCapacity;
                }
                return this;
            }

            public Builder setMessageResendPolicy(MessageResendPolicy messageResendPolicy) {
                mMessageResendPolicy = messageResendPolicy;
                return this;
            }

            public Builder setThreadOption(ThreadOption threadOption, Handler handler) {
                if (threadOption != null) {
                    mThreadOption = threadOption;
                    if (threadOption == ThreadOption.HANDLER) {
                        mHandlerForThreadOption = handler;
                    }
                }
                return this;
            }

            /**
             * Set maximum level of failed messages
             * @param countPerChannel Max count of failed messages in each channel can store on the device
             * @return self
             */
            public Builder setMaxFailedMessageCountPerChannel(int countPerChannel) {
                // Outside TEST_MODE, a zero or negative count keeps the previous value; for
                // example 0 leaves the default of 20.
                if (TEST_MODE || countPerChannel > 0) {
                    mMaxFailedMessageCountPerChannel = countPerChannel;
                }
                return this;
            }

            /**
             * Set the period of time failed messages will be stored
             * @param retentionDays Number of days to keep the failed messages before they are purged
             * @return self
             */
            public Builder setFailedMessageRetentionDays(int retentionDays) {
                if (TEST_MODE || retentionDays > 0) {
                    mFailedMessageRetentionDays = retentionDays;
                }
                return this;
            }

            /**
             * Set the number of max retry of failed messages
             * @param retryCount Max number of automatic resend attempts for a failed message
             * @return self
             */
            public Builder setAutomaticMessageResendRetryCount(int retryCount) {
                if (TEST_MODE || retryCount > 0) {
                    mAutomaticMessageResendRetryCount = retryCount;
                }
                return this;
            }

            /**
             * Every build returns a new Options that is not yet locked by setup.
             */
            public Options build() {
                return new Options(mMessageCollectionCapacity, mMessageResendPolicy, mThreadOption, mHandlerForThreadOption, mMaxFailedMessageCountPerChannel, mFailedMessageRetentionDays, mAutomaticMessageResendRetryCount);
            }
        }
    }

    /**
     * Values for setLoggerLevel.
     */
    static public final int LOGGER_NONE = 0;
    static public final int LOGGER_INFO = 1;
    /**
     * Despite the name, the target follows the instance's ThreadOption: UI_THREAD, an unset option
     * or no instance posts to the main looper, SINGLE_THREAD queues on the instance's executor,
     * and HANDLER posts to the stored handler. The runnable is never run when it is null, when the
     * executor is shut down, or when HANDLER has no handler.
     */
    static void runOnUIThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        Options options = null;
        if (sInstance != null) {
            options = sInstance.getOptions();
        }
        if (options != null && options.mThreadOption != null) {
            switch (options.mThreadOption) {
                case UI_THREAD: {
                    if (sUIThreadHandler != null) {
                        sUIThreadHandler.post(runnable);
                    }
                    break;
                }
                case SINGLE_THREAD: {
                    if (sInstance != null) {
                        ExecutorService executorService = sInstance.mEventExecutorService;
                        if (!executorService.isShutdown()) {
                            executorService.execute(runnable);
                        }
                    }
                    break;
                }
                case HANDLER: {
                    if (options.mHandlerForThreadOption != null) {
                        options.mHandlerForThreadOption.post(runnable);
                    }
                    break;
                }
                default: {
                    if (sUIThreadHandler != null) {
                        sUIThreadHandler.post(runnable);
                    }
                }
            }
        } else {
            if (sUIThreadHandler != null) {
                sUIThreadHandler.post(runnable);
            }
        }
    }

    /**
     * Only setup creates the instance, which keeps it single.
     */
    private SendBirdSyncManager(Options options) {
        mOptions = options;
        mEventExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * <p>If SendBirdSyncManager setup required, before another initial tasks in your Application, {#link setup} should be called.</p>
     * <p>SendBirdSyncManager restores all cached data and reloading them.</p>
     *
     * @param context application context
     * @param userId current user id
     * @param handler receive callback when setup tasks are completed
     */
    static public void setup(final Context context, final String userId, final CompletionHandler handler) {
        // Uses Builder defaults, not the public Options constructor.
        setup(context, userId, new Options.Builder().build(), handler);
    }
    static public void setup(final Context context, final String userId, Options options, final CompletionHandler handler) {

        // On invalid arguments the error reaches the handler through runOnUIThread, and no
        // instance, user id or manager state changes.
        if (context == null || userId == null) {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onCompleted(SyncManagerError.getException(810300));
                    }
                }
            });

            return;
        }

        // A repeated setup keeps the instance and its executor and replaces only the options.
        if (sInstance == null) {
            sInstance = new SendBirdSyncManager(options);
        } else {
            sInstance.mOptions = options;
        }

        // options must not be null, since it is dereferenced here; its capacity and resend-policy
        // setters are locked from now on.
        sInstance.mOptions.setSetup(true);

        sCurrentUserId = userId;

        SharedPreferencesManager.init(context);
        DatabaseController.init(context);
        ChannelManager.init();
        MessageManager.init();

        // Channel, message and failed-message setup run one after another. Each starts once the
        // previous completes, even on error. The earliest step's error reaches handler.
        ChannelManager.getInstance().setup(new CompletionHandler() {
            @Override
            public void onCompleted(final SendBirdException channelError) {
                MessageManager.getInstance().setup(new CompletionHandler() {
                    @Override
                    public void onCompleted(final SendBirdException messageError) {
                        FailedMessageDispatcher.getInstance().setup(new CompletionHandler() {
                            @Override
                            public void onCompleted(final SendBirdException e) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (handler != null) {
                                            // The earliest failing step's error wins, then the
                                            // next; null is reported only when all three succeed,
                                            // e.g. a message error and a failed-message error give
                                            // the message error.
                                            handler.onCompleted(channelError != null ? channelError : messageError != null ? messageError : e);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Throws a RuntimeException wrapping a sync manager error until setup has run with a non-null
     * context and user id.
     */
    static public SendBirdSyncManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException(SyncManagerError.getException(810100));
        }

        return sInstance;
    }


    /* Lifecycle */

    /**
     * <p>If the user is connected to foreground of your applications, this method should be called.</p>
     */
    public void resumeSync() {
        // When not already paused, pauseSync runs first, so the managers always see a pause before
        // each resume; two resumeSync calls in a row produce pause, resume, pause, resume.
        Logger.d(TAG, "resumeSync. isPaused : " + mIsPaused);
        if (!mIsPaused) {
            pauseSync();
        }

        mIsPaused = false;
        MessageManager.getInstance().resumeSync();
        ChannelManager.getInstance().resumeSync();
    }

    /**
     * <p>If the user is disconnected to foreground of your applications, this method should be called.</p>
     */
    public void pauseSync() {
        // The flag is set before the managers pause, and repeated calls simply pause them again.
        Logger.d(TAG, "pauseSync");
        mIsPaused = true;
        MessageManager.getInstance().pauseSync();
        ChannelManager.getInstance().pauseSync();
    }

    /* Cache */

    /**
     * Clears the cached channel, message, database, preference and failed-message data.
     */
    public void clearCache() {
        Logger.d(TAG, "clearCache");
        // Managers are cleared before the database and preferences, and failed messages last.
        ChannelManager.getInstance().clearCache();
        MessageManager.getInstance().clearCache();
        DatabaseController.getInstance().clearCache();
        SharedPreferencesManager.getInstance().clearCache();

        FailedMessageDispatcher.getInstance().clearCache();
    }

    /**
     * This removes all of your cache and user related data.
     *
     * @param userId current user id
     *
     * @see #clearCache()
     */
    public void clearCache(String userId) {
        // The user id goes only to the channel manager and the database; messages, preferences and
        // failed messages are cleared as in clearCache().
        Logger.d(TAG, "clearCache. userId = " + userId);
        ChannelManager.getInstance().clearCache(userId);
        MessageManager.getInstance().clearCache();
        DatabaseController.getInstance().clearCache(userId);
        SharedPreferencesManager.getInstance().clearCache();

        FailedMessageDispatcher.getInstance().clearCache();
    }

    public Options getOptions() {
        return mOptions;
    }
    /**
     * Returns the static value from the last setup, or an empty string after reset.
     */
    String getUserId() {
        return sCurrentUserId;
    }


    boolean isPaused() {
        return mIsPaused;
    }

    /**
     * Keeps the instance and its options; only the user id and the paused flag go back to their
     * starting values.
     */
    void reset() {
        sCurrentUserId = "";
        mIsPaused = false;
    }

    /**
     * Writes the field directly, bypassing the 200 minimum and the setup lock that the public
     * setters apply.
     */
    void setMessageCollectionCapacity(int capacity) {
        if (mOptions != null) {
            mOptions.mMessageCollectionCapacity = capacity;
        }
    }

    /**
     * Static and stored on Logger, so it can be called before setup.
     */
    static public void setLoggerLevel(int logLevel) {
        Logger.sLevel = logLevel;
    }
}
