/*
 * Plays a numbered series of bundled mp3 assets with play/pause, previous, next and a seek bar.
 * TrackList holds the shared 1-based track number and playback status. Each button handler reads
 * or changes that state and then calls init, which rebuilds the MediaPlayer for the current track
 * and starts it when the status is PLAY. The activity itself is the Runnable posted to the
 * Handler, refreshing the seek bar once a second, so the paths that pause, stop or swap tracks
 * remove pending callbacks first. onStart performs the first init and moves the status from INIT
 * to STOP, and onCompletion chains to the next track.
 */
package zenrero.ferarobo02_trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class MainActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Runnable, MediaPlayer.OnCompletionListener {
	
	/**
	 * Replaced by init on each track change; onDestroy releases it and sets it to null, which the
	 * null checks in the play and prev handlers rely on.
	 */
	private MediaPlayer mp;
	/**
	 * Runs this activity's run method on the main thread; tapPlayBtn swaps in a fresh Handler
	 * whenever playback starts or resumes.
	 */
	private Handler handler;
	/**
	 * Shared state: current track number, track count and status code.
	 */
	private TrackList trackList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		((ImageButton) findViewById(R.id.imgbtn_info)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.imgbtn_play)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.imgbtn_next)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.imgbtn_prev)).setOnClickListener(this);
		((SeekBar) findViewById(R.id.seekBar1)).setOnSeekBarChangeListener(this);
        
		// トラックリストオブジェクト生成
		trackList = new TrackList(this);
		// インスタンス生成に失敗した場合アプリを終了させる
		if(trackList.getErrFlg())finish();
		
		// ハンドラ生成
		handler = new Handler();	
	}


	// MediaPlayerクラスのメソッドを同じ処理を何度も使用しないように、メソッドとしてクラス内に定義しておく
	private void init(){
		
		// プレイヤーの初期化処理
        try {
        	// Each track gets a fresh player: an existing one is stopped, reset and released
        	// first, since setDataSource needs a player in the idle state.
        	if (mp == null) {		// 初回の場合
        		mp = new MediaPlayer();
        	
    		} else {		// 既存のプレイヤーを解放して作り直す
    			mp.stop();
    	
    			mp.reset();
    			mp.release();
    	
    			mp = new MediaPlayer();
    		}
            // The asset name is the unpadded track number plus .mp3, because false skips zero
            // padding: track 3 opens 3.mp3 and track 12 opens 12.mp3.
            AssetFileDescriptor afdinfo = getAssets().openFd(trackList.getCurrentNumString(false)+".mp3");
    		mp.setDataSource(afdinfo.getFileDescriptor(),afdinfo.getStartOffset(), afdinfo.getLength());
    		afdinfo.close();
    		// prepare blocks until the file is ready, so getDuration further down returns the
    		// track length.
    		mp.prepare();
    		// 再生完了時のリスナーをセット
    		mp.setOnCompletionListener(this);
    		// 再生ステータスが1の場合再生を開始する(トラック切り替え時自動再生)
    		if(trackList.getStatus() == TrackList.STATUS_PLAY){
    			// Auto-play happens only in PLAY, so next, prev or completion during playback keep
    			// playing, while in STOP or BREAK the new track stays loaded at position 0.
    			Log.d("ferarobo02_trial","再生中なのですぐに再生開始");
    			mp.start();
    			// Callers remove earlier posts before calling init, so only one refresh loop runs
    			// at a time.
    			handler.post(this);
    		}
    		
        } catch (IOException e) {
        	// On a missing or unreadable asset the activity ends, and the return leaves the title
        	// and seek bar unchanged.
        	Toast.makeText(this, "mp3ファイルの読込に失敗しました", Toast.LENGTH_LONG).show();
        	finish();
        	return;
        }
        
        // タイトルの設定
        ((TextView) findViewById(R.id.trackTitletextView)).setText(trackList.getCurrentTrackName());
        // シークバーの最大値を取得 
        // 正確な値を取得するため秒位以下を切り捨て(ミリ秒を秒に変換処理後切り捨て)
        SeekBar seek = findViewById(R.id.seekBar1);
        // The seek bar works in whole seconds: a 185,400 ms track gives a max of 185, and seeking
        // and refreshing use the same factor of 1000.
        seek.setMax(mp.getDuration()/1000);
        // シークバーを0に戻す
        seek.setProgress(0);

	}
	

	// メインの処理
	// 全てのボタンタップに対しこのメソッドが利用されるため、それぞれの処理を分けるためswitch文を利用する
	@Override
	public void onClick(View v) {
		// ONCLICKで指定したイベントが持つIDが取得できる

		switch (v.getId()) {
		case R.id.imgbtn_info:
			this.tapInfoBtn();
			break;

		case R.id.imgbtn_play:
			this.tapPlayBtn();
			break;
			
		case R.id.imgbtn_prev:
			this.tapPrevBtn();
			break;
			
		case R.id.imgbtn_next:
			this.tapNextBtn();
			break;
						
		default:
			break;
		}
	
	}
	
	// INFOボタン処理
	private void tapInfoBtn(){
		// 情報画面を表示する
		Intent intent = new Intent(getApplication(), InfoActivity.class); 
 		// InfoActivity opens on top; the music keeps going because onPause only stops the seek bar
 		// refresh, and onStart restarts it on return.
 		startActivity(intent);
	}
	
	// 再生ボタン処理
	private void tapPlayBtn(){
		// mp is null before the first init in onStart and after onDestroy.
		if ( mp == null){
    		Log.d("ferarobo02_trial","mp is null");
    		return;
    	}
    	Log.d("ferarobo02_trial","now status " + trackList.getStatus());
    	// 停止中の場合初期化&再生を行う
		if(trackList.getStatus() == trackList.STATUS_STOP){
			// 再生ステータスを変更
			trackList.setStatus(TrackList.STATUS_PLAY);
			// 再生を開始する
			Log.d("ferarobo02_trial","mp play start");
			// From STOP the player was already prepared by init, so start needs no prepare call
			// first.
			mp.start();
			// The refresh loop is restarted on a newly created Handler, which later
			// removeCallbacks calls go through.
			handler = new Handler();
			handler.post(this);
			((ImageButton) findViewById(R.id.imgbtn_play)).setImageResource(R.drawable.btn_stop);
		// プレイ中の場合停止処理を行う
		}else if(trackList.getStatus() == trackList.STATUS_PLAY){
			// 再生ステータスを変更
			trackList.setStatus(TrackList.STATUS_BREAK);
			// 再生を停止する
			Log.d("ferarobo02_trial","mp break");
			// Pause keeps the position, so resuming from STATUS_BREAK continues from the same
			// point.
			mp.pause(); 
			handler.removeCallbacks(this);	// 再開時に新しいハンドラで作り直すため、ここで更新を止める
			((ImageButton) findViewById(R.id.imgbtn_play)).setImageResource(R.drawable.btn_play);
		// ブレイク中の場合再生処理を行う
		}else if(trackList.getStatus() == trackList.STATUS_BREAK){
			// 再生ステータスを変更
			trackList.setStatus(TrackList.STATUS_PLAY);
			// 再生を開始する
			mp.start();
			handler = new Handler();
			handler.post(this);
			((ImageButton) findViewById(R.id.imgbtn_play)).setImageResource(R.drawable.btn_stop);
		}

	}
	
	// 「I≪」ボタン処理
	private void tapPrevBtn(){
		
		// プレイヤーが初期化されていない場合は何もしない
		 if ( mp == null)return;
		
		 Log.d("ferarobo02_trial","now status " + trackList.getStatus());
		 // 再生中で再生位置が一秒を超える場合、または再生中以外で再生位置が0でない場合、現在のトラックを0秒に戻す
		 if ((trackList.getStatus() == trackList.STATUS_PLAY && mp.getCurrentPosition() > 1000)
				 || (trackList.getStatus() != trackList.STATUS_PLAY && mp.getCurrentPosition() != 0 ) ) {
			 // While playing, more than 1000 ms in rewinds the current track, e.g. at 4,200 ms;
			 // within the first second, or when paused exactly at 0, control falls through to the
			 // previous track.
			 SeekBar seek = findViewById(R.id.seekBar1);
			 seek.setProgress(0);

			 mp.seekTo(0); //0ミリ秒に移動
			 return;
		 }

		 // Prev does not wrap at track 1, unlike next, which wraps from the last track back to
		 // track 1.
		 if(trackList.getCurrentNum() == 1){
			 Log.d("ferarobo02_trial","先頭トラックなので何もしない");
			 return;
		 }
		// 前のトラックに切り替える
		 trackList.setCurrentNum(trackList.getCurrentNum() - 1);
		 // init posts the refresh again when the status is PLAY, so without this removal two loops
		 // would run.
		 handler.removeCallbacks(this);	// タイマーストップ　シークバーの更新を止める
		 init();
	}
	
	// 「≫I」ボタン処理
	private void tapNextBtn(){
		
		 Log.d("ferarobo02_trial","tapNextBtn");
		 // 現在読込中のトラック数が最終の場合、値を変更
		 if(trackList.getCurrentNum() == trackList.getMaxNum()){
			 Log.d("ferarobo02_trial","終端トラックなのでトラック1を設定する");
			 // With 5 tracks, next from 5 gives 1, while next from 2 gives 3.
			 trackList.setCurrentNum(1);	// 1トラック目に戻す
		 }else{
			 trackList.setCurrentNum(trackList.getCurrentNum() + 1);	// 次の曲に設定
		 }
		 handler.removeCallbacks(this);	// タイマーストップ　シークバーの更新を止める
		 init();

	}
	
	// シークバーの操作により起動される定型処理
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only logs; the player moves in onStopTrackingTouch, so dragging does not seek until the
		// touch is released.
		Log.d("ferarobo02_trial","seekbar changed:"+progress);
		
	}

	// シークバーをタッチした場合に起動するメソッド
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.d("ferarobo02_trial","seekbar touch");

		// シークバーと時間の更新を停止する
		handler.removeCallbacks(this);		

	}

	// シークバーを操作しにタッチを離した際に起動するメソッド
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.d("ferarobo02_trial","seekbar stop");
		// 再生中の場合再度ハンドラを発動し停止させたシークバーと時間の更新を再開する
		if(trackList.getStatus() == trackList.STATUS_PLAY){
			// The refresh resumes only during playback; in STOP or BREAK the bar keeps the dragged
			// value.
			handler.post(this);	
		}
		// シークバーの値を音源に適用する
		if (mp != null){	// 音源が設定されている場合のみ処理
			// Progress is in seconds, so 42 becomes 42,000 ms and any sub-second part of the old
			// position is dropped.
			mp.seekTo(seekBar.getProgress()*1000);	// シークバーの値(秒)をミリ秒に変換し指定
		}
	}
	
	// onStart() はApplication起動時にも呼ばれるため、この中で初期化処理を行う
	@Override
	protected void onStart() {
		// Runs on first launch and again each time the activity comes back into view, for example
		// from InfoActivity.
		super.onStart();

		// ステータスが初期化のまま
		if (trackList.getStatus() == trackList.STATUS_INIT){
			// Track 1 is loaded while the status is still INIT, and STOP is set only afterwards,
			// so this first init never starts playback.
			this.init();
			trackList.setStatus(trackList.STATUS_STOP);
			return;
		}
		// ステータスが再生中の場合
		if(trackList.getStatus() == trackList.STATUS_PLAY) {
			// Re-arms the refresh that onPause removed, since the player kept playing while the
			// activity was hidden.
			handler.post(this);
		}
	}
	
	// Activityが非表示になった場合呼び出される
	@Override
	protected void onPause() {
		Log.d("ferarobo02_trial","onPause");
		super.onPause();
		// Only the seek bar refresh stops here; the MediaPlayer keeps playing while the activity
		// is hidden.
		if(handler != null){
			// シークバー更新処理の停止
			handler.removeCallbacks(this);
		}
	}
	
	
	@Override
	protected void onStop() {
		Log.d("ferarobo02_trial","onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d("ferarobo02_trial","onDestroy");
		// The player is released only here, so music continued through moveTaskToBack lasts until
		// the activity is destroyed.
		super.onDestroy();
		
		// アプリ終了時mpオブジェクトの解放処理
        if ( mp != null ){
        	Log.d("ferarobo02_trial","mp release");
            if (mp.isPlaying()){
            	mp.stop();
            }
            mp.release();
            // After this, the null checks in the button handlers skip the player.
            mp = null;
        }
        
	}
	
	// シークバーと時間を更新するための定期処理
	@Override
	public void run() {

		// シークバーの更新
		((SeekBar) findViewById(R.id.seekBar1)).setProgress(mp.getCurrentPosition()/1000);
		//新しいタイマーを生成(処理を繰り返す)
		handler.postDelayed(this, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			Log.d("ferarobo02_trial","ontap KEYCODE_BACK");

			// 再生ステータスが再生中ではない場合、ダイアログによる確認は行わない
			if(trackList.getStatus() != TrackList.STATUS_PLAY){
				// Nothing is playing, so the activity closes at once without asking.
				finish();
				return true;
			}else{
				Log.d("ferarobo02_trial","ダイアログ表示");
				
				// Both dialog buttons share one listener class, which branches on the pressed
				// button.
				AlertDialog.Builder backkey_alertDialog = new AlertDialog.Builder(this);
	            backkey_alertDialog.setTitle("選択してください");
	            backkey_alertDialog.setMessage("音声が再生中です、バックグラウンドで再生し続けますか？");
	 
	            // 「終了する」ボタンの設定
	            backkey_alertDialog.setPositiveButton("終了する", new BackKeyDialogClick());
	            
	            // 「再生を続ける」ボタンの設定
	            backkey_alertDialog.setNegativeButton("再生を続ける", new BackKeyDialogClick());
	 
	            backkey_alertDialog.show();
	            // ダイアログで選択させるため、バックキーの既定処理は行わない
	            return true;
				
			}

		}
		// Keys other than back keep their default handling.
		return super.onKeyDown(keyCode, event);
	}

	// バックキー押下時の確認ダイアログのクリックリスナー
	class BackKeyDialogClick implements  DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			 
			// Only the two buttons set on the dialog are matched.
			switch (which) {
			 
			// 「終了する」の場合はActivityの終了
			 
			case DialogInterface.BUTTON_POSITIVE:
				// Finishing leads to onDestroy, which stops and releases the player.
				finish();
				break;
			 
			 
			// 「再生を続ける」の場合はバックグラウンドへ移動
			 
			case DialogInterface.BUTTON_NEGATIVE:
				// Moves the whole task to the background without finishing, so playback continues.
				moveTaskToBack(true);
				break;
			}	
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("ferarobo02_trial","mp onCompletion");
		// Completion advances only before the last track, and the status stays PLAY, so init
		// starts the next track at once. After the last track the status returns to STOP.
		if(trackList.getCurrentNum() != trackList.getMaxNum()){
			this.tapNextBtn();	
		}else{
			// After the last track, the icon switches back to play; the finished player stays
			// loaded until a button is pressed.
			trackList.setStatus(TrackList.STATUS_STOP);
			handler.removeCallbacks(this);	// シークバーの更新を止める
			((ImageButton) findViewById(R.id.imgbtn_play)).setImageResource(R.drawable.btn_play);
		}

	}

}
