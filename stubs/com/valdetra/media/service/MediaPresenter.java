package com.valdetra.media.service;

import android.content.Context;
import android.view.View;

import com.valdetra.media.entities.AudioSource;
import com.valdetra.media.entities.MediaSource;
import com.valdetra.media.entities.RadioSource;
import com.valdetra.media.player.IPlayer;
import com.valdetra.media.player.PlayMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the client of one of the media app's playback services (music, online radio),
 * named by its service class. The service feeds every client, so all clients of one service
 * share its state, which a test or the start command sets (setState, setPlayList, setProgress,
 * setOnlineState); the requests of every client are recorded in getCalls() and played on that
 * state, and each change goes to the listeners of every client. A new state listener or online
 * callback hears the current state at once, as on connecting to the service.
 */
public class MediaPresenter {
    public interface OnPlayStateChangedListener {
        default void onApppackageNameChanged(String packageName) {
        }

        default void onPlayStateChanged(boolean isPlay) {
        }

        default void onChanged(boolean isPlaying, MediaSource song) {
        }
    }

    public interface OnPlayProgressChangedListener {
        /** Both in milliseconds. */
        void onChanged(int progress, int duration);
    }

    public interface OnPlayModeChangedListener {
        void onChanged(PlayMode mode);
    }

    /** The state of one playback service. */
    private static final class Service {
        final List<WeakReference<MediaPresenter>> clients = new ArrayList<>();
        final List<String> calls = new ArrayList<>();
        final List<MediaSource> playList = new ArrayList<>();
        boolean playing;
        MediaSource song;
        int onlineState;
        PlayMode playMode = PlayMode.LOOP;
    }

    private static final Map<String, Service> sServices = new HashMap<>();

    private final Context mContext;
    private final String mService;
    private final Service mState;
    private boolean mProgressEnabled;
    private final List<OnPlayStateChangedListener> mPlayStateListeners = new ArrayList<>();
    private final List<OnPlayProgressChangedListener> mProgressListeners = new ArrayList<>();
    private final List<IPlayer.OnlineCallback> mOnlineCallbacks = new ArrayList<>();
    private final List<OnPlayModeChangedListener> mPlayModeListeners = new ArrayList<>();

    public MediaPresenter(Context context, String service) {
        mContext = context;
        mService = service;
        Service state = sServices.get(service);
        if (state == null) sServices.put(service, state = new Service());
        mState = state;
        mState.clients.add(new WeakReference<>(this));
    }

    /** A client whose views send play/pause, next and previous to the service. */
    public MediaPresenter(Context context, String service, View playView, View nextView, View prevView) {
        this(context, service);
        if (playView != null) playView.setOnClickListener(v -> playPause());
        if (nextView != null) nextView.setOnClickListener(v -> next());
        if (prevView != null) prevView.setOnClickListener(v -> prev());
    }

    private List<MediaPresenter> clients() {
        List<MediaPresenter> clients = new ArrayList<>();
        for (WeakReference<MediaPresenter> ref : new ArrayList<>(mState.clients)) {
            MediaPresenter client = ref.get();
            if (client == null) mState.clients.remove(ref);
            else clients.add(client);
        }
        return clients;
    }

    private void notifyPlayState() {
        for (MediaPresenter client : clients()) {
            for (OnPlayStateChangedListener l : new ArrayList<>(client.mPlayStateListeners)) {
                l.onChanged(mState.playing, mState.song);
                l.onPlayStateChanged(mState.playing);
            }
        }
    }

    private RadioSource radioSource() {
        return mState.song instanceof RadioSource ? (RadioSource) mState.song : null;
    }

    public void registerOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        if (mPlayStateListeners.contains(listener)) return;
        mPlayStateListeners.add(listener);
        listener.onChanged(mState.playing, mState.song);
        listener.onPlayStateChanged(mState.playing);
    }

    public void unregisterOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        mPlayStateListeners.remove(listener);
    }

    public void registerOnPlayProgressChangedListener(OnPlayProgressChangedListener listener) {
        if (!mProgressListeners.contains(listener)) mProgressListeners.add(listener);
    }

    public void unregisterOnPlayProgressChangedListener(OnPlayProgressChangedListener listener) {
        mProgressListeners.remove(listener);
    }

    public void registerOnlineCallback(IPlayer.OnlineCallback callback) {
        if (mOnlineCallbacks.contains(callback)) return;
        mOnlineCallbacks.add(callback);
        callback.onlineChanged(radioSource(), mState.onlineState);
    }

    public void unregisterOnlineCallback(IPlayer.OnlineCallback callback) {
        mOnlineCallbacks.remove(callback);
    }

    /** Progress goes to this client's progress listeners only while enabled. */
    public void enablePlayProgress(boolean enable) {
        mProgressEnabled = enable;
    }

    public boolean isPlaying() {
        return mState.playing;
    }

    public MediaSource getPlayingSong() {
        return mState.song;
    }

    /** The online radio's stream state, 1 while loading. */
    public int getOnlineState() {
        return mState.onlineState;
    }

    /** The requests sent to the service by all its clients, in order, e.g. "play()". */
    public List<String> getCalls() {
        return mState.calls;
    }

    private void playPause() {
        mState.calls.add(mState.playing ? "pause()" : "play()");
        mState.playing = !mState.playing;
        notifyPlayState();
    }

    private void next() {
        mState.calls.add("next()");
        step(1);
    }

    private void prev() {
        mState.calls.add("prev()");
        step(-1);
    }

    /** Moves through the play list, if there is one, and plays. */
    private void step(int by) {
        List<MediaSource> list = mState.playList;
        if (list.isEmpty()) return;
        int index = list.indexOf(mState.song);
        mState.song = list.get(Math.floorMod(index < 0 ? 0 : index + by, list.size()));
        mState.playing = true;
        notifyPlayState();
    }

    /** A new listener hears the current mode at once. */
    public void registerOnPlayModeChangedListener(OnPlayModeChangedListener listener) {
        if (mPlayModeListeners.contains(listener)) return;
        mPlayModeListeners.add(listener);
        listener.onChanged(mState.playMode);
    }

    public void unregisterOnPlayModeChangedListener(OnPlayModeChangedListener listener) {
        mPlayModeListeners.remove(listener);
    }

    public PlayMode getPlayMode() {
        return mState.playMode;
    }

    /** Steps to the next play mode (PlayMode's order, then the first again). */
    public void nextPlayMode() {
        mState.calls.add("nextPlayMode()");
        PlayMode[] modes = PlayMode.values();
        mState.playMode = modes[(mState.playMode.ordinal() + 1) % modes.length];
        for (MediaPresenter client : clients()) {
            for (OnPlayModeChangedListener l : new ArrayList<>(client.mPlayModeListeners)) {
                l.onChanged(mState.playMode);
            }
        }
    }

    /** Moves the playing song to this position, in milliseconds. */
    public void seekTo(int position) {
        mState.calls.add("seekTo(" + position + ")");
    }

    /**
     * Plays the entry of this id from a play list of the media app (1 music, 8 online radio): the
     * song of that id in the service's play list (setPlayList).
     */
    public void playPlayListWithId(int listId, long id) {
        mState.calls.add("playPlayListWithId(" + listId + "," + id + ")");
        for (MediaSource song : mState.playList) {
            Long songId = song instanceof AudioSource ? ((AudioSource) song).id
                    : song instanceof RadioSource ? ((RadioSource) song).id : null;
            if (songId != null && songId == id) {
                mState.song = song;
                mState.playing = true;
                notifyPlayState();
                return;
            }
        }
    }

    /** Disconnects from the service: this client hears nothing more. */
    public void unbind() {
        for (WeakReference<MediaPresenter> ref : new ArrayList<>(mState.clients)) {
            if (ref.get() == this) mState.clients.remove(ref);
        }
        mPlayStateListeners.clear();
        mProgressListeners.clear();
        mOnlineCallbacks.clear();
        mPlayModeListeners.clear();
    }

    /** Test and start command: the service now plays (or holds) this song. */
    public void setState(boolean playing, MediaSource song) {
        mState.playing = playing;
        mState.song = song;
        notifyPlayState();
    }

    /** Test and start command: the songs that next and previous step through. */
    public void setPlayList(List<? extends MediaSource> playList) {
        mState.playList.clear();
        mState.playList.addAll(playList);
    }

    /** Test and start command: the position of the playing song, both in milliseconds. */
    public void setProgress(int progress, int duration) {
        for (MediaPresenter client : clients()) {
            if (!client.mProgressEnabled) continue;
            for (OnPlayProgressChangedListener l : new ArrayList<>(client.mProgressListeners)) {
                l.onChanged(progress, duration);
            }
        }
    }

    /** Test and start command: the online radio's stream state (1 loading). */
    public void setOnlineState(int state) {
        mState.onlineState = state;
        for (MediaPresenter client : clients()) {
            for (IPlayer.OnlineCallback c : new ArrayList<>(client.mOnlineCallbacks)) {
                c.onlineChanged(radioSource(), state);
            }
        }
    }
}
