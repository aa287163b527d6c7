/*
 * Loads track titles from tracklist.txt in the assets, one title per line, and holds the playback
 * state MainActivity shares: a 1-based current track number, the track count and a status code.
 * The constructor reads the file and records a failure in an error flag that the caller must check
 * before using the list. The setters store values without range checks, so callers keep the track
 * number between 1 and the count. It also turns player times in milliseconds into mm:ss text.
 */
package zenrero.ferarobo02_trial;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TrackList {
	
	private ArrayList<String> trackList;			// トラックリスト配列
	private Context context;						// コンテキストオブジェクト 親Activityから渡らないといけない
	/**
	 * Counts every line read, blank ones included; stays 0 if the read fails.
	 */
	private int max_track_num;
	/**
	 * 1-based; getCurrentTrackName subtracts 1 to index the list.
	 */
	private int currentNum;							// 現在再生中のトラック番号
	private int status;								// 再生ステータス
	private boolean err_flg;						// エラーフラグ
	
	// リソースの再生ステータス（定数）
	public static final int STATUS_STOP = 0;
	/**
	 * In MainActivity the status is INIT until the first onStart, then moves among STOP, PLAY and
	 * BREAK, where BREAK means paused.
	 */
	public static final int STATUS_PLAY = 1;
	public static final int STATUS_BREAK = 2;
	public static final int STATUS_INIT = 3;
	

	//　コンストラクタ
	public TrackList(Context context){
		this.context = context;		// コンテキスト値が入っているのでこれでコンテキスト指定

		Log.d("ferarobo02_trial","TrackList コンストラクタ");
		err_flg = false;
		if(!this.initTracklistData()){
			err_flg = true;
		}
		
		// Set whatever the load result was; failure is reported only through getErrFlg.
		this.status = STATUS_INIT;
		this.currentNum = 1;
	}
	
	// 初期化結果（エラー発生時true）
	public boolean getErrFlg(){
		return this.err_flg;
	}
	
	// トラック最大数を取得
	public int getMaxNum(){
		return this.max_track_num;
	}
	
	// 再生中のトラック番号を取得
	public int getCurrentNum(){
		return this.currentNum;
	}
	
	// 再生中のトラック番号を設定
	public void setCurrentNum(int currentNum){
		this.currentNum = currentNum;
	}
	
	// 再生状態を取得
	public int getStatus(){
		return this.status;
	}
	
	// 再生状態を変更
	public void setStatus(int status){
		this.status = status;
	}
	
	// トラック番号を文字列で取得（zero_flgがtrueの場合は2桁ゼロ埋め）
	public String getCurrentNumString(boolean zero_flg){
		if(zero_flg){
			// Pads to two digits: 7 gives 07, and 12 stays 12.
			return String.format("%1$02d", this.currentNum);
		}else{
			return String.valueOf(this.currentNum);
		}
	}

	public String getCurrentTrackName(){
		
		if(this.trackList == null)return "";
		
		// A number past the end of the list throws IndexOutOfBoundsException, e.g. currentNum 4
		// with three lines.
		return this.trackList.get(this.currentNum-1);
		
	}
	
	// 取得した秒数を時間表記に変換する
	public String transPlayTime(int v){

		// 分
		int minuteInt = v/60;
		// 秒
		int secondInt = v%60;
		
		// 分 ＋ ：　＋秒
		return String.format("%1$02d", minuteInt) + ":" + String.format("%1$02d", secondInt);
		
	}
	
	// トラックの秒数を取得
	public String getTrackTime(MediaPlayer mp){
		
		// Truncates to whole seconds before formatting: 185,400 ms gives 185 s, shown as 03:05.
		int duration = mp.getDuration() / 1000;
		
		return this.transPlayTime(duration);
	}
	
	// 再生中トラックの再生位置時間を取得
	public String getPlayingTime(MediaPlayer mp){
		// Minutes are not capped at 59, so 3,725 s is shown as 62:05.
		int duration = mp.getCurrentPosition() / 1000;
		
		return this.transPlayTime(duration);
	}

	// トラックリストデータ初期化メソッド 配列にデータを格納する（データサイズが分からないので動的確保をする）
	private boolean initTracklistData(){
		
		// 配列のインスタンスを生成
		this.trackList = new ArrayList<String>();
		
		try{
	        // Uses the default charset; each line, blank or not, becomes one entry in file order.
	        InputStream in_s = context.getResources().getAssets().open("tracklist.txt");
	        BufferedReader br = new BufferedReader(new InputStreamReader(in_s));
	
	        String buffer = "";
	        while ((buffer = br.readLine()) != null) {
	        	this.trackList.add(buffer);
	        }
	        br.close();
	    }catch(Exception e){
	    	// A missing file or read error shows a toast and returns false, which the constructor
	    	// turns into the error flag.
	    	Toast.makeText(context, "トラックリストファイルの読込に失敗しました", Toast.LENGTH_LONG).show();
        	return false;
	    }
		max_track_num = trackList.size();	// 最大トラック数
	    return true;
	}

}
