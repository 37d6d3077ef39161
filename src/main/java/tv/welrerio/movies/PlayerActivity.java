/*
 * Runs a full-screen-capable video player screen for one movie, built from code-made views with no
 * layout files. onCreate builds the UI, fetches the movie record and its line/episode lists on a
 * worker thread, then calls selectors() to draw the pickers and start() to play. start() opens
 * each stream through a StreamGateway on the single network thread and then creates a fresh LibVLC
 * player on the UI thread. A shared generation counter is bumped on every start and on destroy,
 * and async callbacks that carry an older value are dropped. A 500 ms tick drives the progress
 * display, history saving, usage counting, stall fallback and buffering display until the activity
 * is destroyed.
 */
package tv.welrerio.movies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Also receives VLC video layout callbacks, which feed the frame size and sample aspect ratio used
 * by layoutVideo() and fullscreenOrientation().
 */
public final class PlayerActivity extends Activity implements IVLCVout.OnNewVideoLayoutListener {
	/**
	 * Main-thread handler for the tick loop and the delayed hide tasks; onDestroy clears
	 * everything posted here.
	 */
	private final Handler ui = new Handler( Looper.getMainLooper() );
	/**
	 * Single thread, so gateway opening in start() and the release steps in stopEngine() run one
	 * at a time in submission order; an old engine's release is queued before the next open.
	 */
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	private final ApiClient api = new ApiClient();
	/**
	 * Two-thread pool for the extras load, quality probes and danmu reads and sends; shutdownNow
	 * in onDestroy interrupts whatever is still running.
	 */
	private final ExecutorService aux = Executors.newFixedThreadPool( 2 );
	private LinearLayout root, bar, controls, details, footer, playOverlay, danmuInputBar;
	private FrameLayout videoFrame;
	private SurfaceView video, subtitles;
	private DanmuOverlay danmu;
	private EditText danmuInput;
	private Button decode, danmuSubmit, quality, pause;
	private Spinner lineSpinner;
	private SeekBar seek;
	private LocalStore store;
	private PosterLoader posters;
	private View pauseAd;
	private TextView title, status, time, gestureHint;
	private ImageView cover;
	private ProgressBar loading;
	private View gestureLayer;
	private CommunityPanel communityPanel;
	private RelatedPanel relatedPanel;
	private GestureDetector gestures;
	private AudioManager audio;
	private AudioFocusRequest focus;
	private JSONObject movie;
	private JSONArray sources;
	private LibVLC vlc;
	private MediaPlayer player;
	private StreamGateway gateway;
	/**
	 * lineIndex picks an entry of sources and episodeIndex an entry of that line's episodes; both
	 * are clamped when the playback record arrives.
	 */
	private int movieId, lineIndex, episodeIndex;
	/**
	 * software forces hardware decoding off in start(); videoOutput turns true only after a Vout
	 * event reports at least one output; pausedForBackground marks a player that onResume should
	 * restart.
	 */
	private boolean locked = false, controlsShown = true, software = false, fullscreen = false, videoOutput = false,
	        userSeeking = false, pausedForBackground = false, foreground = false;
	/**
	 * qualityOverride, when non-null, is the variant URL played instead of the episode URL;
	 * lastEpisodeUrl detects a real episode change so quality and danmu state reset only then.
	 */
	private String qualityOverride, lastEpisodeUrl = "";
	private String qualityLabel = "自动";
	/**
	 * HLS variants found by probeQuality for the current episode; an empty list means a single
	 * quality.
	 */
	private List< HlsVariants.Variant > variants = new ArrayList<>();
	private boolean qualityLoading = false, qualityFailed = false;
	/**
	 * generation is the token each async task captures; a mismatch on return means a newer start()
	 * or onDestroy has happened since.
	 */
	private int fitMode = 0, generation = 0;
	private boolean destroyed = false, danmuReading = false, danmuSending = false;
	private int gestureMode, downVolume;
	private float downX, downY, downBrightness;
	/**
	 * danmuBucket is the two-minute window last fetched, -1 meaning none; usageSeconds actually
	 * holds milliseconds of play, flushed as seconds; bufferingSince is 0 while not buffering.
	 */
	private long danmuBucket = -1L, danmuReadAt = 0L, startedAt = 0L, lastHistory = 0L, downTime, resumePosition = 0L,
	        usageSeconds = 0L, usageLast = 0L, bufferingSince = 0L, danmuReadSerial = 0L;
	/**
	 * Generation for which play_start was last reported, so a pause and resume inside one start()
	 * is not counted again.
	 */
	private int usageGeneration = -1;
	private float bufferPercent = 100f, playbackRate = 1f;
	/**
	 * Hides the overlay only when playback is running and the screen is not locked, so a paused or
	 * locked player keeps its controls on screen.
	 */
	private final Runnable hideControls = () -> {
		if( destroyed || locked || player == null || !player.isPlaying() )
			return;
		controlsShown = false;
		playOverlay.setVisibility( View.GONE );
	};
	private final Runnable hideHint = () -> gestureHint.setVisibility( View.GONE );
	/**
	 * Line, episode and start position of the player that was actually created, kept apart from
	 * lineIndex/episodeIndex so saveHistory records the old episode even after the user has picked
	 * a new one.
	 */
	private int historyLine = -1, historyEpisode = -1;
	private long historyPosition = 0L;

	/**
	 * Height of the inline video frame: 16:9 of the screen width, but no taller than the screen
	 * height minus 220 dp, floored at 140 dp. For 360×640 dp that is min(202.5, 420) = 202.5 dp;
	 * for 640×360 dp it is min(360, 140) = 140 dp.
	 */
	private int normalVideoHeight(){
		Configuration c = getResources().getConfiguration();
		return dp( Math.min( c.screenWidthDp * 9f / 16f, Math.max( 140, c.screenHeightDp - 220 ) ) );
	}
	private int dp( float v ){ return Math.round( v * getResources().getDisplayMetrics().density ); }
	/**
	 * Focus values at or below zero are the loss codes (permanent, transient, duck), and all of
	 * them pause; a full gain puts the VLC volume back to 100.
	 */
	private final AudioManager.OnAudioFocusChangeListener focusChange = focus -> {
		if( player == null )
			return;
		if( focus <= 0 ){
			if( player.isPlaying() )
				player.pause();
		} else if( focus == AudioManager.AUDIOFOCUS_GAIN ){
			player.setVolume( 100 );
		}
	};
	// Periodic refresh: progress, history, usage, stall detection and buffering state.
	private final Runnable tick = new Runnable(){ public void run(){
		// The seek bar runs from 0 to 1000 per mille: 30 s of a 120 s stream gives
		// 30000·1000/120000 = 250. The bar is left alone while the user drags it, and history is
		// written at most every 15 s.
		if( destroyed ) return; if( player != null ){ long p = Math.max( 0, player.getTime() ), l = Math.max( 0, player.getLength() ); time.setText( clock( p ) + " / " + clock( l ) ); if( !userSeeking && l > 0 ) seek.setProgress( (int)Math.min( 1000, p * 1000 / l ) ); if( SystemClock.elapsedRealtime() - lastHistory > 15000 ){ saveHistory(); lastHistory = SystemClock.elapsedRealtime(); }
			// Time advances but no picture arrived: fall back to software decoding once. start()
			// drops the player, so this tick ends there.
			if( !videoOutput && p > 1000 && SystemClock.elapsedRealtime() - startedAt > 8000 ){ if( !software && player.getVideoTracksCount() > 0 ){ software = true; decode.setText( "切回自动解码" ); status.setText( "未收到视频输出，切换兼容解码…" ); start( p ); ui.postDelayed( this, 500 ); return; } else { status.setText( player.getVideoTracksCount() == 0 ? "当前源没有可用视频轨，请切换线路" : "尚未收到画面，请尝试其他线路或复制播放诊断" ); status.setVisibility( View.VISIBLE ); } }
			// Each tick adds the elapsed time, capped at 1000 ms, so a long stall between ticks
			// cannot inflate the total. At 500 ms per tick, about 60 playing ticks reach 30000 ms,
			// which sends one play_time event of 30 s and resets the count.
			long now = SystemClock.elapsedRealtime(); if( foreground && player.isPlaying() && usageLast > 0 ){ usageSeconds += Math.max( 0, Math.min( 1000, now - usageLast ) ); if( usageSeconds >= 30000 ){ UsageMetrics.event( "play_time", "player", movieId, (int)(usageSeconds / 1000) ); usageSeconds = 0; } }
			// Updated even while paused or in the background, so the first playing tick after a
			// pause adds at most one interval.
			usageLast = now;
			// Buffering is shown only after it has lasted more than 700 ms, so short dips do not
			// flash the spinner. The status, spinner and poster clear once frames arrive and
			// playback runs.
			danmu.setRunning( player.isPlaying() ); if( NativeExtras.danmuReady() && danmu.enabledOverlay() ) loadDanmu( false ); if( bufferingSince > 0 && SystemClock.elapsedRealtime() - bufferingSince > 700 ){ loading.setVisibility( View.VISIBLE ); status.setText( "缓冲中 · " + Math.round( bufferPercent ) + "%" ); status.setVisibility( View.VISIBLE ); } else if( videoOutput && player.isPlaying() ){ status.setVisibility( View.GONE ); loading.setVisibility( View.GONE ); cover.setVisibility( View.GONE ); }
		} ui.postDelayed( this, 500 ); } };

	@Override public void onCreate( Bundle saved ){
		super.onCreate( saved );
		// Installed before any view is built, so failures during setup are covered.
		CrashNotes.install( this );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
		store = new LocalStore( this );
		posters = new PosterLoader( this );
		ApiClient.configureCache( new File( getCacheDir(), "native-public-catalog" ) );
		audio = (AudioManager)getSystemService( AUDIO_SERVICE );
		movieId = getIntent().getIntExtra( "movie_id", 0 );
		// Intent indices are floored at zero here and clamped to the real list sizes once the
		// sources arrive.
		lineIndex = Math.max( 0, getIntent().getIntExtra( "source_index", 0 ) );
		episodeIndex = Math.max( 0, getIntent().getIntExtra( "episode_index", 0 ) );
		resumePosition = Math.max( 0, getIntent().getLongExtra( "position_ms", 0 ) );
		root = new LinearLayout( this ); root.setOrientation( LinearLayout.VERTICAL ); root.setBackgroundColor( Ui.BG );
		// Applies the system bar insets as padding and consumes them, so the content sits inside
		// the bars; in fullscreen the decor flags hide the bars instead.
		root.setOnApplyWindowInsetsListener( (v,i)->{ v.setPadding( i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom() ); return i.consumeSystemWindowInsets(); } ); setContentView( root );
		bar = row(); bar.addView( Ui.iconButton( this, Ui.BACK, "返回", v->onBackPressed() ), new LinearLayout.LayoutParams( dp( 42 ), dp( 42 ) ) );
		title = text( getIntent().getStringExtra( "movie_title" ) == null ? "三三电影网" : getIntent().getStringExtra( "movie_title" ), 16 ); bar.addView( title, new LinearLayout.LayoutParams( 0, dp( 48 ), 1 ) ); bar.addView( Ui.iconButton( this, Ui.SETTINGS, "播放设置", v->settings() ), new LinearLayout.LayoutParams( dp( 42 ), dp( 42 ) ) ); root.addView( bar );
		// Layers in the frame from bottom to top: the video surface, a transparent subtitle
		// surface set as a media overlay, the poster cover shown until frames arrive, and the
		// loading spinner; the views added next stack above these.
		videoFrame = new FrameLayout( this ); videoFrame.setBackgroundColor( 0xFF000000 ); root.addView( videoFrame, new LinearLayout.LayoutParams( -1, normalVideoHeight() ) ); video = new SurfaceView( this ); video.setZOrderOnTop( false ); videoFrame.addView( video, new FrameLayout.LayoutParams( -1, -1, Gravity.CENTER ) ); subtitles = new SurfaceView( this ); subtitles.setZOrderMediaOverlay( true ); subtitles.getHolder().setFormat( PixelFormat.TRANSPARENT ); videoFrame.addView( subtitles, new FrameLayout.LayoutParams( -1, -1 ) ); cover = new ImageView( this ); cover.setScaleType( ImageView.ScaleType.CENTER_CROP ); videoFrame.addView( cover, new FrameLayout.LayoutParams( -1, -1 ) ); posters.bindMovie( cover, getIntent().getStringExtra( "movie_poster" ), movieId, false, 0 ); loading = new ProgressBar( this ); loading.setIndeterminateTintList( ColorStateList.valueOf( Ui.ACCENT ) ); videoFrame.addView( loading, new FrameLayout.LayoutParams( dp( 42 ), dp( 42 ), Gravity.CENTER ) );
		status = text( "正在准备视频…", 13 ); status.setGravity( Gravity.CENTER ); status.setBackgroundColor( 0x99000000 ); videoFrame.addView( status, new FrameLayout.LayoutParams( -1, dp( 32 ), Gravity.TOP ) );
		// The danmu overlay reads the clock through this callback, returning 0 while no player
		// exists.
		danmu = new DanmuOverlay( this, ()->player == null ? 0 : Math.max( 0, player.getTime() ) ); videoFrame.addView( danmu, new FrameLayout.LayoutParams( -1, -1 ) );
		// The gesture layer goes above the danmu layer so it receives touches, and the hint bubble
		// goes above the gesture layer so it stays visible.
		gestureLayer = new View( this ); videoFrame.addView( gestureLayer, new FrameLayout.LayoutParams( -1, -1 ) ); gestureHint = text( "", 16 ); gestureHint.setGravity( Gravity.CENTER ); gestureHint.setBackground( Ui.shape( this, 0xEE191919, 12 ) ); gestureHint.setVisibility( View.GONE ); videoFrame.addView( gestureHint, new FrameLayout.LayoutParams( dp( 170 ), dp( 55 ), Gravity.CENTER ) ); setupGestures();
		// Any change to the frame's size re-runs the video sizing, which covers rotation and
		// fullscreen changes.
		videoFrame.addOnLayoutChangeListener( (v,l,t,r,b,ol,ot,orr,ob)->layoutVideo() );
		controls = row();
		// Resumes only if audio focus is granted, and the icon follows the outcome, so a denied
		// request leaves the play icon showing.
		pause = Ui.iconButton( this, Ui.PAUSE, "暂停", v->{ if( player == null ) return; boolean playing; if( player.isPlaying() ){ player.pause(); playing = false; } else { playing = requestFocus(); if( playing ) player.play(); } pauseState( playing ); } );
		controls.addView( pause, Ui.lp( this, 44, 44, 12 ) ); controls.addView( Ui.iconButton( this, Ui.REWIND, "后退10秒", v->skip( -10000 ) ), Ui.lp( this, 44, 44, 12 ) ); controls.addView( Ui.iconButton( this, Ui.FORWARD, "前进10秒", v->skip( 10000 ) ), Ui.lp( this, 44, 44, 0 ) ); controls.addView( new Space( this ), new LinearLayout.LayoutParams( 0, 1, 1 ) ); controls.addView( Ui.iconButton( this, Ui.SETTINGS, "播放设置", v->settings() ), Ui.lp( this, 44, 44, 8 ) ); controls.addView( Ui.iconButton( this, Ui.EXPAND, "切换全屏", v->full( !fullscreen ) ), Ui.lp( this, 44, 44, 0 ) );
		playOverlay = new LinearLayout( this ); playOverlay.setOrientation( LinearLayout.VERTICAL ); playOverlay.setPadding( dp( 10 ), dp( 18 ), dp( 10 ), dp( 6 ) ); playOverlay.setBackground( new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ 0x00000000, 0xDC080C13 } ) ); playOverlay.addView( controls ); videoFrame.addView( playOverlay, new FrameLayout.LayoutParams( -1, -2, Gravity.BOTTOM ) );
		LinearLayout timeRow=row(); time=text("00:00 / 00:00",11); time.setPadding(dp(8),0,dp(5),0); timeRow.addView(time); seek=new SeekBar(this); seek.setMax(1000); seek.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT)); seek.setThumbTintList(ColorStateList.valueOf(Ui.ACCENT)); timeRow.addView(seek,new LinearLayout.LayoutParams(0,dp(38),1)); playOverlay.addView(timeRow,0);
		// The jump happens on release, scaled from per mille to milliseconds, and only when the
		// length is known.
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){}public void onStartTrackingTouch(SeekBar s){userSeeking=true;}public void onStopTrackingTouch(SeekBar s){userSeeking=false; if(player!=null&&player.getLength()>0)player.setTime(player.getLength()*s.getProgress()/1000);}});
		danmuInputBar = row(); danmuInputBar.setPadding(dp(12), dp(9), dp(12), dp(9)); danmuInputBar.setBackgroundColor(Ui.SURFACE);
		danmuInput = new EditText(this); danmuInput.setSingleLine(true); danmuInput.setTextColor(Ui.TEXT); danmuInput.setHintTextColor(Ui.MUTED); danmuInput.setHint("发条弹幕，一起看 · 游客可发送"); danmuInput.setTextSize(13);
		danmuInput.setBackground(Ui.shape(this, Ui.BG, 10)); danmuInput.setPadding(dp(12), 0, dp(10), 0); danmuInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
		// Save is disabled so a half-typed danmu is not restored into the box when the view state
		// is restored.
		danmuInput.setSaveEnabled(false); danmuInput.setImeOptions(EditorInfo.IME_ACTION_SEND); danmuInputBar.addView(danmuInput,new LinearLayout.LayoutParams(0,dp(44),1));
		danmuSubmit = Ui.iconButton(this, Ui.SEND, "发送弹幕", v->sendDanmu());
		LinearLayout.LayoutParams danmuSubmitParams = new LinearLayout.LayoutParams( dp(44), dp(44) ); danmuSubmitParams.setMargins( dp(10), 0, 0, 0 ); danmuInputBar.addView( danmuSubmit, danmuSubmitParams );
		danmuInput.setOnEditorActionListener((v,a,e)->{ if(a==EditorInfo.IME_ACTION_SEND){sendDanmu();return true;} return false; }); root.addView(danmuInputBar);
		ScrollView s=new ScrollView(this); details=new LinearLayout(this); details.setOrientation(LinearLayout.VERTICAL); details.setPadding(dp(12),dp(5),dp(12),dp(20)); s.addView(details); root.addView(s,new LinearLayout.LayoutParams(-1,0,1));
		// Leaving through the bottom nav brings back the existing main screen (clear top, single
		// top) with the chosen tab and closes this player.
		footer = NativeExtras.nav(this, getIntent().getStringExtra("origin_tab"), tab -> { Intent entry = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); entry.putExtra("open_tab", tab); NativeExtras.trustRoute(entry); startActivity(entry); finish(); }); root.addView(footer);
		// If the movie record is already loaded when the extras finish, the details are rebuilt so
		// the danmu switch and the banner reflect the load; if not, the first selectors() call
		// does it.
		aux.execute(()->{ store.session(); try{ NativeExtras.load(api, false); runOnUiThread(()->{ if(!destroyed && movie != null) selectors(); }); } catch(Exception ignored){} });
		LinearLayout nameRow=row(); nameRow.addView(text("正在播放",18),new LinearLayout.LayoutParams(0,dp(56),1)); Button next=Ui.iconButton(this, Ui.NEXT, "下一集", v->next()); nameRow.addView(next, Ui.lp( this, 44, 44, 0 )); details.addView(nameRow);
		decode=button("自动解码", v->switchDecode());
		// The playback record is applied only if no newer start or destroy has happened since; the
		// saved indices are clamped to the lists received, and playback resumes at the intent's
		// position.
		final int gen=++generation; network.execute(()->{ try{ JSONObject read=api.playbackRead(movieId); runOnUiThread(()->{ if(destroyed||gen!=generation) return; movie=read.optJSONObject("vod"); sources=read.optJSONArray("sources"); if(movie==null||sources==null||sources.length()==0){error("暂无可播放线路");return;} lineIndex=Math.min(lineIndex,sources.length()-1); episodeIndex=Math.min(episodeIndex,Math.max(0,episodes().length()-1)); selectors(); start(resumePosition); }); }catch(Exception e){ runOnUiThread(()->error("影片接口无法连接，请返回重试")); } } ); ui.postDelayed(tick,500);
 }
	private TextView text(String s,int size){ TextView t=new TextView(this); t.setText(s); t.setTextColor(Ui.TEXT); t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); t.setTextSize( size); t.setGravity(Gravity.CENTER_VERTICAL); return t; }
	private LinearLayout row(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
	private Button button(String label,View.OnClickListener l){ Button b=new Button(this); b.setText(label); b.setTextColor(Ui.TEXT); b.setBackground(Ui.press(this,Ui.SURFACE,10)); b.setElevation(0); b.setMinHeight(0); b.setMinimumHeight(0); b.setTextSize(12); b.setAllCaps(false); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(7),0,dp(7),0); b.setOnClickListener(l); return b; }
	/**
	 * Episodes of the selected line, or an empty array when sources or the line entry is missing,
	 * so callers can test length() without null checks.
	 */
	private JSONArray episodes(){ JSONObject s=sources==null?null:sources.optJSONObject(lineIndex); JSONArray e=s==null?null:s.optJSONArray("episodes"); return e==null?new JSONArray():e; }
	/**
	 * Redraws everything under the first child (the "now playing" row). Both click handlers and
	 * background results call it, so it must stay idempotent.
	 */
	private void selectors(){ danmu.setVisibility( NativeExtras.danmuReady() && danmu.enabledOverlay() ? View.VISIBLE : View.GONE ); while(details.getChildCount()>1)details.removeViewAt(1); if(movie==null)return; title.setText(movie.optString("vod_name"));
		// Picking a different line starts that line at its first episode from 0 ms; tapping the
		// current line does nothing.
		TextView lineTitle=text("播放线路",17); lineTitle.setPadding(dp(4),dp(22),0,dp(12)); details.addView(lineTitle); HorizontalScrollView lineScroll=new HorizontalScrollView(this); lineScroll.setHorizontalScrollBarEnabled(false); LinearLayout line=row(); for (int i = 0; i < sources.length(); i++) { if (sources.optJSONObject(i) == null) continue; final int idx = i; line.addView( Ui.chip( this, "线路 " + (i+1), i == lineIndex, v -> { if (idx != lineIndex) { lineIndex = idx; episodeIndex = 0; selectors(); start( 0 ); } } ), Ui.lp( this, LinearLayout.LayoutParams.WRAP_CONTENT, 34, 8 ) ); } lineScroll.addView(line); details.addView(lineScroll);
		JSONArray eps=episodes(); LinearLayout episodeRow=row(); TextView c=text("选集 · "+eps.length()+"集",16); c.setPadding(dp(4),dp(16),0,dp(12)); episodeRow.addView(c,new LinearLayout.LayoutParams(0,dp(52),1));
		// The full list dialog covers episodes outside the 40-chip grid below.
		episodeRow.addView(Ui.chip(this,"全部选集",false,v->{ String[] names=new String[eps.length()]; for(int k=0;k<names.length;k++){ JSONObject e=eps.optJSONObject(k); names[k]=e.optString("name","第"+(k+1)+"集"); } new AlertDialog.Builder(this).setTitle("选择集数").setItems(names,(d,which)->{ episodeIndex=which; selectors(); start(0); }).setNegativeButton("取消",null).show(); }), new LinearLayout.LayoutParams(dp(102),dp(34))); details.addView(episodeRow);
		LinearLayout qr=row(); qr.setPadding(0,dp(12),0,dp(12)); quality=button("画质 · "+qualityLabel,v->qualityPicker()); quality.setCompoundDrawables(Ui.glyph(this,Ui.QUALITY,Ui.TEXT,19),null,null,null); quality.setCompoundDrawablePadding(dp(8)); LinearLayout.LayoutParams qp=new LinearLayout.LayoutParams(0,dp(48),1); qp.setMargins(0,0,dp(10),0); qr.addView(quality,qp); Button sp=button("倍速 · "+playbackRate+"×", v->speedPicker()); sp.setCompoundDrawables(Ui.glyph(this,Ui.SPEED,Ui.TEXT,19),null,null,null); sp.setCompoundDrawablePadding(dp(8)); qr.addView(sp,new LinearLayout.LayoutParams(0,dp(48),1)); details.addView(qr);
		LinearLayout danmuActions=row(); danmuActions.setPadding(0,0,0,dp(12)); Button danmuState=button(danmu.enabledOverlay()?"弹幕 · 开":"弹幕 · 关",v->{ if(!NativeExtras.danmuReady()){hint("弹幕暂未开启");return;} danmu.setEnabledOverlay(!danmu.enabledOverlay()); selectors(); }); danmuState.setCompoundDrawables(Ui.glyph(this,Ui.DANMU,Ui.TEXT,19),null,null,null); danmuState.setCompoundDrawablePadding(dp(8)); LinearLayout.LayoutParams stateParams=new LinearLayout.LayoutParams(0,dp(48),1); stateParams.setMargins(0,0,dp(10),0); danmuActions.addView(danmuState,stateParams); Button danmuWrite=button("写弹幕", v->{ danmuInput.requestFocus(); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(danmuInput,InputMethodManager.SHOW_IMPLICIT); }); danmuWrite.setCompoundDrawables(Ui.glyph(this,Ui.SEND,Ui.TEXT,19),null,null,null); danmuWrite.setCompoundDrawablePadding(dp(8)); danmuActions.addView(danmuWrite,new LinearLayout.LayoutParams(0,dp(48),1)); details.addView(danmuActions);
		// Shows up to 40 episode chips starting 12 before the current one: with episodeIndex 30
		// and 100 episodes, chips 18–57 appear. Chip width is a quarter of the screen width less
		// 24 dp of padding.
		GridLayout grid=new GridLayout(this); grid.setColumnCount(4); int start=Math.max(0,episodeIndex-12), end=Math.min(eps.length(),start+40), itemWidth=(getResources().getConfiguration().screenWidthDp-24)/4;
		for(int i=start;i<end;i++){final int idx=i;JSONObject e=eps.optJSONObject(i);TextView b=Ui.chip(this,e.optString("name","第"+(i+1)+"集"),i==episodeIndex,v->{episodeIndex=idx;selectors();start(0);});b.setMaxLines(1);b.setEllipsize(TextUtils.TruncateAt.END);GridLayout.LayoutParams p=new GridLayout.LayoutParams();p.width=dp(itemWidth-6);p.height=dp(40);p.setMargins(dp(2),dp(3),dp(4),dp(4));grid.addView(b,p);} details.addView(grid);
		JSONObject ad=NativeExtras.ad("player_banner"); if(ad!=null){ LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(-1,dp(86)); ap.setMargins(0,dp(22),0,0); details.addView(NativeExtras.banner(this,posters,ad),ap); }
		// The community and related panels are built once and re-added on each redraw, so their
		// state survives; only the favourite state is refreshed.
		if(communityPanel == null) communityPanel = new CommunityPanel(this, api, aux, store, movie); else communityPanel.refreshFavorite();
		details.addView(communityPanel); if(relatedPanel == null) relatedPanel = new RelatedPanel(this, posters, api, aux, movie); details.addView(relatedPanel); }
	/**
	 * Saves the outgoing position, tears down the old engine and resets the per-stream state
	 * before the generation bump. A new episode URL also drops the quality choice, variants and
	 * danmu and starts a quality probe, while a quality switch keeps them. m is the URL that is
	 * played.
	 */
	private void start(long seek){ if(destroyed||movie==null||episodes().length()==0)return; saveHistory(); stopEngine(); resumePosition=seek; bufferPercent=100f; bufferingSince=0; videoOutput=false; frameWidth=0; frameHeight=0; startedAt=SystemClock.elapsedRealtime(); loading.setVisibility(View.VISIBLE); status.setText("正在连接片源"); status.setVisibility(View.VISIBLE); title.setText(movie.optString("vod_name")+" · "+episodes().optJSONObject(episodeIndex).optString("name")); final int gen=++generation; String url=episodes().optJSONObject(episodeIndex).optString("url"); if(!url.equals(lastEpisodeUrl)){lastEpisodeUrl=url;frameWidth=0;frameHeight=0;sarNum=sarDen=1;if(fullscreen)fullscreenOrientation();qualityOverride=null;qualityLabel="自动";variants.clear();danmu.clear();danmuBucket=-1;probeQuality(url,gen);} final String m=qualityOverride==null?url:qualityOverride;
		hidePauseAd();
		// A forced read bypasses the bucket and 30 s checks, so danmu for the new start position
		// is fetched right away.
		loadDanmu( true );
		// The stream is opened through a gateway; VLC plays the URL the gateway returns.
		network.execute(()->{StreamGateway opened=null;try{StreamGateway localGateway=new StreamGateway();opened=localGateway;String local=localGateway.open(NetPolicy.media(m, "https://media-site.example"));runOnUiThread(()->{ if(destroyed||gen!=generation){localGateway.close();return;} gateway=localGateway; try{ArrayList<String> opts=new ArrayList<>(Arrays.asList("--no-video-title-show","--no-osd","--quiet","--network-caching=1500","--android-display-chroma=RV32")); vlc=new LibVLC(getApplicationContext(),opts); player=new MediaPlayer(vlc); IVLCVout out=player.getVLCVout(); out.setVideoView(video); out.setSubtitlesView(subtitles); out.attachViews(this); player.setEventListener(e->event(e,gen)); Media media=new Media(vlc,Uri.parse(local)); media.setHWDecoderEnabled(!software,false); media.addOption(":network-caching=1500"); player.setMedia(media); media.release(); historyLine=lineIndex; historyEpisode=episodeIndex; historyPosition=seek; player.setRate(playbackRate); layoutVideo(); boolean playing=true; if(foreground){ playing=requestFocus(); if(playing)player.play(); }else pausedForBackground=true; pauseState(playing); store.history(movie,lineIndex,episodeIndex,seek); }catch(Throwable e){ error("原生播放器初始化失败，请安装适合本设备的安装包"); stopEngine(); } }); }catch(Exception e){ if(opened!=null)opened.close(); runOnUiThread(()->{ if(gen!=generation||destroyed)return; error("视频地址或本地播放连接不可用，请切换线路"); }); } }); }
	/**
	 * Events from an older generation are ignored. A pending resume position is applied on the
	 * first Playing event, since seeking before that point may not take. A playback error with no
	 * gateway error switches once to software decoding and restarts at the current time; after
	 * that, or when the gateway reported an error, the error text is shown instead.
	 */
	private void event(MediaPlayer.Event e,int gen){ if(destroyed||gen!=generation||player==null)return; if(e.type==MediaPlayer.Event.EndReached)next(); else if(e.type==MediaPlayer.Event.Vout){videoOutput=e.getVoutCount()>0;if(videoOutput){status.setVisibility(View.GONE);loading.setVisibility(View.GONE);cover.setVisibility(View.GONE);}} else if(e.type==MediaPlayer.Event.Buffering){bufferPercent=e.getBuffering();if(bufferPercent<100f&&bufferingSince==0)bufferingSince=SystemClock.elapsedRealtime();if(bufferPercent>=100f){bufferingSince=0;if(videoOutput){status.setVisibility(View.GONE);loading.setVisibility(View.GONE);cover.setVisibility(View.GONE);}}}else if(e.type==MediaPlayer.Event.Playing){if(usageGeneration!=generation){usageGeneration=generation;UsageMetrics.event("play_start","player",movieId,0);}usageLast=SystemClock.elapsedRealtime();pauseState(true);ui.removeCallbacks(hideControls);ui.postDelayed(hideControls,4000);danmu.setRunning(true);hidePauseAd();if(resumePosition>0){player.setTime(resumePosition);resumePosition=0;}player.setVideoTrackEnabled(true);} else if(e.type==MediaPlayer.Event.Paused){pauseState(false);danmu.setRunning(false);showPauseAd();} else if(e.type==MediaPlayer.Event.EncounteredError){ if(!software && gateway != null && gateway.lastError().isEmpty()){ software=true; decode.setText("切回自动解码"); start(Math.max(0,player.getTime())); } else error(gateway != null && !gateway.lastError().isEmpty() ? gateway.lastError() : "视频播放失败，请切换线路"); }
 }
	/**
	 * Frame size and sample aspect ratio from VLC's layout callback; zero width or height means no
	 * layout yet, so layoutVideo fills the frame.
	 */
	private int frameWidth=0,frameHeight=0,sarNum=1,sarDen=1;
	/**
	 * Runs on the UI thread and ignores layouts from a vout that no longer belongs to the current
	 * player. The visible size is preferred over the buffer size, and SAR parts are kept at least
	 * 1.
	 */
	@Override public void onNewVideoLayout(IVLCVout out,int w,int h,int vw,int vh,int sn,int sd){ runOnUiThread(()->{ if(destroyed||player==null||out!=player.getVLCVout())return; frameWidth=vw>0?vw:w; frameHeight=vh>0?vh:h; sarNum=Math.max(1,sn); sarDen=Math.max(1,sd); if(fullscreen)fullscreenOrientation(); layoutVideo(); }); }
	// fitMode: 0 fits inside the frame, 1 fills it (cropping), 2 stretches.
	private void layoutVideo(){ if(videoFrame==null||player==null)return; int fw=videoFrame.getWidth(), fh=videoFrame.getHeight(); if(fw<1||fh<1)return; player.getVLCVout().setWindowSize(fw,fh); int tw=fw,th=fh; if(frameWidth>0&&frameHeight>0&&fitMode!=2){double dw=(double)frameWidth*sarNum,dh=(double)frameHeight*sarDen,target=dw/dh; boolean fitWidth=fitMode==1?fw/(double)fh>target:!(fw/(double)fh>target); if(fitWidth)th=(int)Math.round(fw/target); else tw=(int)Math.round(fh*target);} video.setLayoutParams(new FrameLayout.LayoutParams(Math.max(1,tw),Math.max(1,th),Gravity.CENTER)); subtitles.setLayoutParams(new FrameLayout.LayoutParams(fw,fh)); }
	/**
	 * Clamps the jump to [0, length], so skipping past either end lands exactly at the start or
	 * end.
	 */
	private void skip(long delta){ if(player!=null)player.setTime(Math.max(0,Math.min(player.getLength(),player.getTime()+delta))); }
	/**
	 * In fullscreen, portrait frames lock to sensor portrait and others to sensor landscape; with
	 * no frame size yet the orientation is left free. It is set only on change, which avoids a
	 * needless reorientation.
	 */
	private void fullscreenOrientation(){ int orientation=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; if(frameWidth>0&&frameHeight>0) orientation=FrameAspect.portrait(frameWidth,frameHeight,sarNum,sarDen)?ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; if(getRequestedOrientation()!=orientation)setRequestedOrientation(orientation); }
	/**
	 * Called on end of stream and by the next button; on the last episode of a line it only shows
	 * a message and does not move to another line.
	 */
	private void next(){ if(sources==null)return; if(episodeIndex+1<episodes().length()){episodeIndex++;selectors();start(0);}else {status.setText("本线路已播放完毕");status.setVisibility(View.VISIBLE);} }
	/**
	 * The error event is recorded even after destroy; only the UI update is skipped.
	 */
	private void error(String s){ UsageMetrics.event( "error", "player", movieId, 0 ); if(destroyed) return; loading.setVisibility(View.GONE); status.setText(s); status.setVisibility(View.VISIBLE); }
	/**
	 * Does nothing until a player has been created at least once. With a live player the position
	 * comes from it; otherwise the last recorded position is saved again.
	 */
	private void saveHistory(){ if(movie==null||historyLine<0||historyEpisode<0)return; if(player!=null)historyPosition=Math.max(0,player.getTime()); store.history(movie,historyLine,historyEpisode,historyPosition); }
	/**
	 * Fullscreen hides every row except the video frame, which then takes all the weight, closes
	 * the keyboard and switches to sticky immersive mode. Sizing runs after the next layout pass,
	 * because the frame's new size is not known yet.
	 */
	private void full(boolean v){ fullscreen=v; danmuInputBar.setVisibility(v?View.GONE:View.VISIBLE); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(danmuInput.getWindowToken(),0); footer.setVisibility(v?View.GONE:View.VISIBLE); bar.setVisibility(v?View.GONE:View.VISIBLE); ((View)details.getParent()).setVisibility(v?View.GONE:View.VISIBLE); videoFrame.setLayoutParams(v?new LinearLayout.LayoutParams(-1,0,1):new LinearLayout.LayoutParams(-1,normalVideoHeight())); getWindow().getDecorView().setSystemUiVisibility(v?View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:View.SYSTEM_UI_FLAG_VISIBLE); if(v) fullscreenOrientation(); else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);videoFrame.post(this::layoutVideo); }
	/**
	 * Minutes do not wrap into hours: 3725000 ms gives 62:05.
	 */
	private String clock(long ms){ return String.format(Locale.ROOT,"%02d:%02d",(ms/1000)/60,(ms/1000)%60); }
	/**
	 * Builds a readable snapshot of decoder, output, size, track and gateway state that the user
	 * can copy to the clipboard.
	 */
	private void diagnostics(){
		StringBuilder info = new StringBuilder();
		info.append("影片ID：").append(movieId);
		info.append("\n线路/集数：").append(lineIndex + 1).append(" / ").append(episodeIndex + 1);
		info.append("\n安卓：").append(Build.VERSION.RELEASE);
		info.append("\n解码：").append(software ? "兼容软件解码" : "自动硬件解码");
		info.append("\n视频输出：").append(videoOutput ? "已建立" : "未建立");
		info.append("\n尺寸：").append(frameWidth).append("×").append(frameHeight);
		info.append("\n画面区域：").append(videoFrame.getWidth()).append("×").append(videoFrame.getHeight());
		info.append("\n窗口加速：").append(videoFrame.isHardwareAccelerated());
		info.append("\n视频轨：").append(player == null ? 0 : player.getVideoTracksCount());
		info.append("\n范围请求恢复：").append(gateway == null ? 0 : gateway.rangeRecoveries());
		info.append("\n缓冲：").append(Math.round(bufferPercent)).append("%");
		info.append("\n媒体连接：").append(gateway == null ? "尚未建立" : gateway.lastError().isEmpty() ? "正常" : gateway.lastError());
		String dump = info.toString();
		new AlertDialog.Builder(this).setTitle("原生播放诊断").setMessage(dump)
		        .setPositiveButton("复制", (d, w) -> ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE))
				        .setPrimaryClip(ClipData.newPlainText("播放诊断", dump)))
		        .setNegativeButton("关闭", null).show();
	 }
	/**
	 * Focus is never requested while in the background, so callers that depend on the result will
	 * not start playback there. On API 26+ the previous request is abandoned before a new one is
	 * made, so only one stays registered.
	 */
	private boolean requestFocus(){ if(!foreground)return false; AudioAttributes attrs=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build(); if(Build.VERSION.SDK_INT>=26){ if(focus!=null) audio.abandonAudioFocusRequest(focus); focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs).setOnAudioFocusChangeListener(focusChange,ui).build(); return audio.requestAudioFocus(focus)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED; } else return audio.requestAudioFocus(focusChange,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED; }
	/**
	 * Each new hint cancels the pending hide, so a run of gesture updates stays visible until 1.1
	 * s after the last one.
	 */
	private void hint(String s){ gestureHint.setText(s); gestureHint.setVisibility(View.VISIBLE); ui.removeCallbacks(hideHint); ui.postDelayed(hideHint,1100); }
	// Gesture modes: 1 horizontal seek, 2 brightness (left half), 3 volume (right half).
	private void setupGestures(){ gestures=new GestureDetector(this,new GestureDetector.SimpleOnGestureListener(){ @Override public boolean onDown(MotionEvent e){ downX=e.getX(); downY=e.getY(); gestureMode=0; downVolume=audio.getStreamVolume(AudioManager.STREAM_MUSIC); downTime=player!=null?Math.max(0,player.getTime()):0; float b=getWindow().getAttributes().screenBrightness; downBrightness=b<0?.5f:b; return true; } @Override public boolean onSingleTapConfirmed(MotionEvent e){ if(locked){hint("点击设置解除屏幕锁定");return true;} controlsShown=!controlsShown; playOverlay.setVisibility(controlsShown?View.VISIBLE:View.GONE); if(controlsShown)ui.postDelayed(hideControls,4000); return true; } @Override public boolean onDoubleTap(MotionEvent e){ if(!locked&&player!=null){ if(player.isPlaying()){player.pause();pauseState(false);}else{ if(requestFocus())player.play(); pauseState(true); } } return true; } @Override public boolean onScroll(MotionEvent down,MotionEvent current,float dx,float dy){ if(locked||down==null)return true; float x=current.getX()-downX, y=downY-current.getY(); if(gestureMode==0&&Math.max(Math.abs(x),Math.abs(y))>dp(12))gestureMode=Math.abs(x)>Math.abs(y)?1:(downX<videoFrame.getWidth()/2f?2:3); if(gestureMode==1){ long len=player==null?0:player.getLength(); if(len>0){ gestureSeek=Math.max(0,Math.min(len,downTime+(long)((x/Math.max(1,videoFrame.getWidth()))*Math.min(len,120000)))); hint("定位 "+clock(gestureSeek)); }} else if(gestureMode==2){ float b=Math.max(.05f,Math.min(1f,downBrightness+y/Math.max(1,videoFrame.getHeight()))); WindowManager.LayoutParams lp=getWindow().getAttributes(); lp.screenBrightness=b; getWindow().setAttributes(lp); hint("亮度 "+Math.round(b*100)+"%"); } else if(gestureMode==3){ int max=audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC); int v=Math.max(0,Math.min(max,downVolume+Math.round(y/Math.max(1,videoFrame.getHeight())*max))); audio.setStreamVolume(AudioManager.STREAM_MUSIC,v,0); hint("音量 "+Math.round(v*100f/Math.max(1,max))+"%"); } return true; } }); gestureLayer.setOnTouchListener((v,e)->{ boolean handled=gestures.onTouchEvent(e); if(e.getAction()==MotionEvent.ACTION_UP){ if(!locked&&gestureMode==1&&player!=null)player.setTime(gestureSeek); gestureMode=0;} return handled||e.getAction()!=MotionEvent.ACTION_DOWN; }); }
	/**
	 * Seek target previewed during a horizontal drag and applied when the finger lifts.
	 */
	private long gestureSeek=0;
	/**
	 * Shows the icon for the next action: the pause glyph while playing, play otherwise.
	 */
	private void pauseState(boolean playing){ pause.setText(""); pause.setCompoundDrawables(Ui.glyph(this,playing?Ui.PAUSE:Ui.PLAY,Ui.TEXT,23),null,null,null); pause.setContentDescription(playing?"暂停":"播放"); }
	/**
	 * Restarts at the current time, or at the pending resume position when no player exists yet,
	 * so the mode change keeps the playback spot.
	 */
	private void switchDecode(){ software=!software; start(player==null?resumePosition:Math.max(0,player.getTime())); }
	/**
	 * The rate is also stored for start(), so later episodes and restarts keep the chosen speed.
	 */
	private void speedPicker(){ String[] labels={"0.75×","1.0×","1.25×","1.5×","2.0×"}; float[] rates={.75f,1,1.25f,1.5f,2}; new AlertDialog.Builder(this).setTitle("播放速度").setItems(labels,(d,w)->{playbackRate=rates[w];if(player!=null)player.setRate(playbackRate);selectors();}).setNegativeButton("取消",null).show(); }
	private void settingRow(LinearLayout parent,int icon,String label,String value,View.OnClickListener listener){ LinearLayout item=Ui.setting(this,icon,label,value,listener); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(0,0,0,dp(10));parent.addView(item,p); }
	/**
	 * Bottom sheet of playback settings; rows that open another picker dismiss the sheet first.
	 */
	private void settings(){ Dialog d=new Dialog(this); LinearLayout page=Ui.column(this); page.setPadding(dp(20),dp(18),dp(20),dp(12)); page.setBackground(Ui.shape(this,Ui.BG,20)); LinearLayout head=row(); head.addView(text("播放设置",22),new LinearLayout.LayoutParams(0,dp(48),1)); head.addView(Ui.iconButton(this,Ui.CLOSE,"关闭设置",v->d.dismiss()),Ui.lp(this,42,42,0)); page.addView(head); ScrollView scroll=new ScrollView(this); LinearLayout body=Ui.column(this); body.setPadding(0,dp(16),0,dp(12)); scroll.addView(body); page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
	 // Brightness changes only the window, not the system setting, and is kept at 5% or more so
	 // the screen cannot go fully dark.
	 LinearLayout brightnessRow=row(); brightnessRow.addView(Ui.icon(this,Ui.BRIGHTNESS,Ui.TEXT),Ui.lp(this,22,22,12)); brightnessRow.addView(text("亮度",14)); SeekBar brightness=new SeekBar(this); brightness.setMax(100); float bv=getWindow().getAttributes().screenBrightness; brightness.setProgress(Math.round((bv<0?.5f:bv)*100)); brightness.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT)); brightnessRow.addView(brightness,new LinearLayout.LayoutParams(0,dp(54),1)); body.addView(brightnessRow); brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){if(u){WindowManager.LayoutParams l=getWindow().getAttributes();l.screenBrightness=Math.max(.05f,p/100f);getWindow().setAttributes(l);}}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});
	 LinearLayout volumeRow=row(); volumeRow.addView(Ui.icon(this,Ui.VOLUME,Ui.TEXT),Ui.lp(this,22,22,12)); volumeRow.addView(text("音量",14)); SeekBar volume=new SeekBar(this); volume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)); volume.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC)); volume.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT)); volumeRow.addView(volume,new LinearLayout.LayoutParams(0,dp(54),1)); body.addView(volumeRow); volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){if(u)audio.setStreamVolume(AudioManager.STREAM_MUSIC,p,0);}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});
	 settingRow(body,Ui.QUALITY,"清晰度",qualityLabel,v->{d.dismiss();qualityPicker();}); settingRow(body,Ui.SPEED,"播放速度",playbackRate+"×",v->{d.dismiss();speedPicker();}); String[] fits={"适应","填满","拉伸"}; settingRow(body,Ui.EXPAND,"画面比例",fits[fitMode],v->{d.dismiss();new AlertDialog.Builder(this).setTitle("画面比例").setSingleChoiceItems(fits,fitMode,(x,w)->{fitMode=w;layoutVideo();x.dismiss();}).show();});
	 // The density bar starts at 65, but the overlay density is changed only when the user moves
	 // it.
	 settingRow(body,Ui.AUDIO,"音轨","选择片源中的音轨",v->{d.dismiss();tracks(false);}); settingRow(body,Ui.SUBTITLE,"字幕","选择片源中的字幕",v->{d.dismiss();tracks(true);}); settingRow(body,Ui.DANMU,"弹幕",danmu.enabledOverlay()?"显示":"关闭",v->{ if(!NativeExtras.danmuReady()){hint("弹幕暂未开启");return;} danmu.setEnabledOverlay(!danmu.enabledOverlay()); d.dismiss(); selectors(); }); SeekBar density=new SeekBar(this); density.setMax(100); density.setProgress(65); body.addView(text("弹幕密度",12)); body.addView(density); density.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){if(u)danmu.setDensity(p/100f);}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});
	 // Locking blocks taps and gestures on the video layer; this row is the way to unlock.
	 settingRow(body,Ui.LOCK,"屏幕手势",locked?"已锁定":"可操作",v->{locked=!locked;d.dismiss();hint(locked?"手势已锁定":"手势已解锁");}); settingRow(body,Ui.PLAY,"解码模式",software?"兼容":"自动",v->{d.dismiss();switchDecode();}); settingRow(body,Ui.SETTINGS,"播放诊断","查看当前线路与连接状态",v->{d.dismiss();diagnostics();});
	 // The sheet spans the full width at the bottom, with a height of 640 dp or 80% of the screen,
	 // whichever is smaller.
	 d.setContentView(page); d.show(); Window w=d.getWindow(); if(w!=null){w.setBackgroundDrawable(new ColorDrawable(0));w.setGravity(Gravity.BOTTOM);w.setLayout(-1,Math.min(dp(640),getResources().getDisplayMetrics().heightPixels*4/5));} }
	/**
	 * Picking a track does nothing if the player was torn down while the dialog was open.
	 */
	private void tracks(boolean subtitle){ if(player==null)return; MediaPlayer.TrackDescription[] t=subtitle?player.getSpuTracks():player.getAudioTracks(); if(t==null||t.length==0){hint(subtitle?"当前源没有字幕轨":"当前源没有其他音轨");return;} String[] names=new String[t.length]; for(int i=0;i<t.length;i++)names[i]=t[i].name; new AlertDialog.Builder(this).setTitle(subtitle?"字幕轨":"音轨").setItems(names,(d,w)->{ if(player==null)return; if(subtitle)player.setSpuTrack(t[w].id); else player.setAudioTrack(t[w].id); }).setNegativeButton("取消",null).show(); }
	/**
	 * Reads up to 1 MiB of the URL. An HLS playlist (by path or content type) is parsed for
	 * variants; any other 200 response counts as success with no variants ("original" label);
	 * anything else counts as failure. Results for an episode that is no longer current are
	 * dropped.
	 */
	private void probeQuality(String url,int gen){ qualityLoading=true; qualityFailed=false; aux.execute(()->{ List<HlsVariants.Variant> found=new ArrayList<>(); boolean failed=true; try(PinnedHttp.Response r=PinnedHttp.media(NetPolicy.media(url, "https://media-site.example"),null)){ if(r.status==200&&(r.uri.getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8")||r.header("content-type").toLowerCase(Locale.ROOT).contains("mpegurl"))){ byte[] b=r.bytes(1048576); if(NetPolicy.playlist(b)){ found=HlsVariants.parse(new String(b,StandardCharsets.UTF_8),r.uri); failed=false; } } else if(r.status==200) failed=false; }catch(Exception ignored){} boolean failedFinal=failed; List<HlsVariants.Variant> finalFound=found; runOnUiThread(()->{ if(destroyed||!url.equals(lastEpisodeUrl))return; qualityLoading=false; qualityFailed=failedFinal; variants=finalFound; qualityLabel=failedFinal?"画质":(finalFound.isEmpty()?"原画":"自动"); if(quality!=null)quality.setText("画质 · "+qualityLabel); }); }); }
	private void qualityPicker(){
		if(qualityLoading){ hint("正在读取该线路的画质信息"); return; }
		// A failed probe is retried from the picker itself, using the current episode URL and
		// generation.
		if(qualityFailed){ hint("画质信息暂未读取，正在重试"); probeQuality(lastEpisodeUrl,generation); return; }
		if(variants.isEmpty()){
			new AlertDialog.Builder(this).setTitle("当前画质").setMessage((frameHeight>0?frameHeight+"p · ":"")+"当前线路只提供这一画质版本，可尝试其他播放线路。").setPositiveButton("知道了", null).show();
			return;
		}
		// Item 0 is automatic and item i maps to variant i−1. The list is copied so a probe
		// finishing while the dialog is open cannot shift the mapping.
		final String urlAtOpen=lastEpisodeUrl; final List<HlsVariants.Variant> available=new ArrayList<>(variants); String[] names=new String[available.size()+1]; names[0]="自动选择"; for(int i=0;i<available.size();i++)names[i+1]=available.get(i).label;
		// A pick made after the episode changed is refused. Otherwise the chosen variant URL, or
		// null for automatic, is stored and playback restarts at the current time.
		new AlertDialog.Builder(this).setTitle("清晰度").setItems(names,(d,w)->{ if(!urlAtOpen.equals(lastEpisodeUrl)){hint("集数已变化，请重新选择画质");return;} qualityOverride=w==0?null:available.get(w-1).url; qualityLabel=names[w]; if(quality!=null)quality.setText("画质 · "+qualityLabel); long p=player!=null?Math.max(0,player.getTime()):0; start(p); }).setNegativeButton("取消",null).show();
	}
	// Danmu is fetched in two-minute buckets, refreshed when the bucket changes or after 30 seconds.
	private void loadDanmu(boolean force){ if(!NativeExtras.danmuReady() || movie == null || episodes().length() == 0 || danmuReading) return; long now=SystemClock.elapsedRealtime(); long position=player==null?resumePosition:Math.max(0,player.getTime()); long bucket=position/120000; if(!force&&bucket==danmuBucket&&now-danmuReadAt<30000) return; danmuReading=true; danmuBucket=bucket; danmuReadAt=now; String episode=episodes().optJSONObject(episodeIndex).optString("name"); int gen=generation; long serial=++danmuReadSerial; aux.execute(()->{ try{ JSONObject read=api.nativeRead("danmu",ApiClient.values("id",Integer.toString(movieId),"episode",episode,"from_ms",Long.toString(bucket*120000))); runOnUiThread(()->{ danmuReading=false; if(!destroyed&&gen==generation&&serial==danmuReadSerial) danmu.update(read.optJSONArray("list")); else { danmuReadAt=0; danmuBucket=-1; } }); }catch(Exception ignored){ runOnUiThread(()->danmuReading=false); } }); }
	/**
	 * Input is locked while a send is in flight. On success, the read serial is bumped so an older
	 * in-flight read cannot overwrite the acknowledged item, and the read time is reset so the
	 * next tick refetches. The item is added to the overlay only when the episode has not changed.
	 */
	private void sendDanmu(){ if(danmuSending)return; if(!NativeExtras.danmuReady()){hint("弹幕服务暂未开启");return;} if(episodes().length() == 0) return; String content=danmuInput.getText().toString().trim(); if(content.isEmpty()){danmuInput.requestFocus();return;} String episode=episodes().optJSONObject(episodeIndex).optString("name"); long position=player!=null?Math.max(0,player.getTime()):0; int gen=generation; danmuSending=true; danmuSubmit.setEnabled(false); danmuInput.setEnabled(false); aux.execute(()->{ try{ JSONObject read=api.sendDanmu(ApiClient.values("id",Integer.toString(movieId),"episode",episode,"time_ms",Long.toString(position),"content",content,"color","16777215")); runOnUiThread(()->{ if(destroyed)return; danmuSending=false; danmuSubmit.setEnabled(true); danmuInput.setEnabled(true); danmuInput.setText(""); hint(read.optString("msg","已发送")); if(gen==generation){ danmuReadSerial++; danmu.acknowledge(read.optJSONObject("item")); UsageMetrics.event("danmu","player",movieId,0); if(!danmu.enabledOverlay()) hint("弹幕已发送，当前显示已关闭"); danmuReadAt=0; } }); }catch(Exception e){ runOnUiThread(()->{ if(destroyed)return; danmuSending=false; danmuSubmit.setEnabled(true); danmuInput.setEnabled(true); hint(e.getMessage()==null?"弹幕发送失败，请稍后重试":e.getMessage()); }); } }); }
	/**
	 * Only one pause overlay exists at a time, and none is shown after destroy or when no ad is
	 * configured.
	 */
	private void showPauseAd(){ if(destroyed||pauseAd!=null)return; JSONObject ad=NativeExtras.ad("pause_overlay"); if(ad==null)return; FrameLayout g=new FrameLayout(this); g.addView(NativeExtras.banner(this,posters,ad),new FrameLayout.LayoutParams(-1,-1)); g.addView(Ui.chip(this,"关闭",false,v->hidePauseAd()),new FrameLayout.LayoutParams(dp(55),dp(28),Gravity.BOTTOM|Gravity.RIGHT)); pauseAd=g; videoFrame.addView(g,new FrameLayout.LayoutParams(dp(270),dp(100),Gravity.CENTER)); }
	private void hidePauseAd(){ if(pauseAd!=null){ videoFrame.removeView(pauseAd); pauseAd=null; } }
	/**
	 * The fields are cleared first so event and layout callbacks see no player. The listener is
	 * removed and the views detached on the UI thread, while the gateway close, stop and both
	 * releases are queued on the network thread to keep blocking calls off the UI thread.
	 */
	private void stopEngine() {
		danmu.setRunning(false);
		MediaPlayer stoppedPlayer = player;
		LibVLC stoppedVlc = vlc;
		StreamGateway gw = gateway;
		player = null;
		vlc = null;
		gateway = null;
		if (stoppedPlayer != null) {
			stoppedPlayer.setEventListener(null);
			stoppedPlayer.getVLCVout().detachViews();
		}
		network.execute(() -> ReleaseSteps.run(
				() -> {
					if (gw != null) gw.close();
				},
				() -> {
					if (stoppedPlayer != null) stoppedPlayer.stop();
				},
				() -> {
					if (stoppedPlayer != null) stoppedPlayer.release();
				},
				() -> {
					if (stoppedVlc != null) stoppedVlc.release();
				}
		));
	}
	/**
	 * Back leaves fullscreen first, and only a second back closes the screen.
	 */
	@Override public void onBackPressed(){ if(fullscreen)full(false); else super.onBackPressed(); }
	/**
	 * The inline frame height is recomputed for the new screen size; in fullscreen the frame
	 * already fills the space by weight.
	 */
	@Override public void onConfigurationChanged(Configuration config){ super.onConfigurationChanged(config); if(!fullscreen)videoFrame.setLayoutParams(new LinearLayout.LayoutParams(-1,normalVideoHeight())); videoFrame.post(this::layoutVideo); }
	/**
	 * Flushes pending usage, remembers whether playback was running so onResume can restart it,
	 * then pauses and saves history.
	 */
	@Override protected void onPause(){ UsageMetrics.event( "play_time", "player", movieId, (int)(usageSeconds / 1000) ); usageSeconds = 0; foreground=false; pausedForBackground=player!=null&&player.isPlaying(); if(player!=null)player.pause(); saveHistory(); super.onPause(); }
	/**
	 * Restarts only a player paused by onPause or created in the background, and only when focus
	 * is granted.
	 */
	@Override protected void onResume(){ super.onResume(); foreground=true; if(pausedForBackground&&player!=null){ if(requestFocus())player.play(); pausedForBackground=false; } }
	/**
	 * destroyed and the generation bump come first, so any callback still pending exits early.
	 * shutdown, unlike shutdownNow, still runs the release steps stopEngine just queued on the
	 * network thread.
	 */
	@SuppressWarnings("deprecation") @Override protected void onDestroy(){ destroyed=true; generation++; saveHistory(); ui.removeCallbacksAndMessages(null); stopEngine(); network.shutdown(); aux.shutdownNow(); if(posters!=null)posters.close(); if(Build.VERSION.SDK_INT>=26&&focus!=null)audio.abandonAudioFocusRequest(focus); else audio.abandonAudioFocus(focusChange); super.onDestroy(); }
}
