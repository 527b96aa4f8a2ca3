/*
 * Runs a looping rain-and-piano player screen with a sleep timer, a volume bar and an ad banner. A
 * single index, idMusica, picks both the raw track in arrayMusicas and the background in
 * arrayImagensFundoApp, so each track has its own picture. The index is set from a list dialog or
 * by the forward and back arrows, which wrap around the five entries. Each start goes through
 * somStop, then somEscolhido, then inicializaTempoEscolhido, so only one player and one countdown
 * exist at a time. The countdown saves its remaining time into tempoAtualizado on each tick,
 * lowers the volume near the end, and stops the music when it runs out.
 */
package com.solberen.pianosongswithrain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Som extends Activity implements View.OnClickListener {
	// Unidade Bloco Propaganda
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private MediaPlayer mediaPlayer;
	private ImageView btPlay;
	private ImageView btStop;
	private String urlTodasAppPlay = "market://search?q=pub:ExamplePublisher";
	private String urlPacoteRateAPP = "market://details?id=com.example.pianosongswithrain";
	private CountDownTimer count;
	private Integer[] arrayImagensFundoApp = {R.drawable.i1,R.drawable.i2,R.drawable.i3,R.drawable.i4,R.drawable.i5};
	private AudioManager audioManager;
	private RelativeLayout mainLayout;
	// Texto Temporizador
	private TextView textTime;
	/**
	 * Upper bound checked by vaiParaFrente: indexes up to 3 still step forward, and index 4 wraps
	 * to 0.
	 */
	private int paraFrente = 3;
	/**
	 * Index that vaiParaTras jumps to when stepping back from 0, the last of the five entries.
	 */
	private int paraTras = 4;
	// Músicas de Fundo
	private Integer[] arrayMusicas = {R.raw.som1,R.raw.som2,R.raw.som3,R.raw.som4,R.raw.som5};
	/**
	 * Shared index into both five-element arrays, so it must stay within 0..4.
	 */
	private int idMusica = 0;
	private int volume = 5;
	/**
	 * Arrow position counters; each arrow method copies its result into the other one, so both
	 * always hold the same value after a step.
	 */
	private int contadorImagensfrente =0;
	private int contadorImagenstras = 0;
	// Formato do Temporizador
	private static final String FORMAT = "%02d:%02d:%02d";
	/**
	 * Milliseconds left on the sleep timer; it is overwritten on every tick, so stop followed by
	 * play resumes from the remaining time rather than the full span.
	 */
	private long tempoAtualizado = 1800000;
	/**
	 * Span that tempoAtualizado is reset to when a countdown ends: 1800000 ms is 30 minutes.
	 */
	private long tempoPadrao = 1800000;
	// AdView Google - AdMob
	private AdView adViewBanner;
	AdRequest adRequest;
	// Temporizador para o Interistical
	private CountDownTimer temporizadorInterisitical;
	private boolean tempoInteristical = false;
	/**
	 * 180000 ms is three minutes.
	 */
	private long cicloTempoInteristical = 180000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested after the content is set.
		tiraNomeDoAPP();
		tiraBarraDeStatus();
		setContentView(R.layout.som);
		
		// Keeps the screen on and lets the activity show over, and dismiss, the lock screen while
		// music plays.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
				   WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD                 |
				   WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED                  |
				   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		//Reconhecimento dos Botões
		mainLayout = findViewById(R.id.main_layout);
		ImageView btMaisApp = findViewById(R.id.bt_more_app);
		btMaisApp.setOnClickListener(this);
		btPlay = findViewById(R.id.bt_play);
		btPlay.setOnClickListener(this);
		btStop = findViewById(R.id.bt_stop);
		btStop.setOnClickListener(this);
		ImageView btEscolheMusica = findViewById(R.id.bt_chooseMusic);
		btEscolheMusica.setOnClickListener(this);
		ImageView vaiPrafrente = findViewById(R.id.bt_prafrente);
		vaiPrafrente.setOnClickListener(this);
		ImageView vaiPratras = findViewById(R.id.bt_pratras);
		vaiPratras.setOnClickListener(this);
		ImageView bt_rating = findViewById(R.id.bt_rating);
		bt_rating.setOnClickListener(this);
		
		textTime = findViewById(R.id.txtTime);
		// The banner is set up before the volume work, and any failure there is caught inside
		// retornoAdMob, so the rest of onCreate still runs.
		retornoAdMob();
		// Forces the music stream to level 5 first, so audioControle reads that value when it
		// places the seek bar.
		VolumePadrao();
		audioControle();

	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_rating:
			exibirAlertaRateAPP();
			break;
		case R.id.bt_more_app:
			exibirAlertaMaisAPP();
			break;
		case R.id.bt_chooseMusic:
			alertaDialogoMusica();
			break;
		// vaiParaTras() changes idMusica before somEscolhido() reads it. The old player is stopped
		// and released first so only one track plays.
		case R.id.bt_pratras:
			vaiParaTras();
			somStop();
			somEscolhido();
			visivelBotaoStop();
			inicializaTempoEscolhido(getTempoAtualizado());
			break;
		case R.id.bt_play:
			// Play restarts the countdown from tempoAtualizado, which after a stop holds what was
			// left, for example 12 minutes of a 20-minute choice.
			visivelBotaoStop();
			somEscolhido();
			inicializaTempoEscolhido(getTempoAtualizado());
			break;
		case R.id.bt_stop:
			visivelBotaoPlay();
			// Stop cancels the countdown but keeps tempoAtualizado, so a later play resumes from
			// it.
			somStop();
			cancelaTempo();
			break;
		case R.id.bt_prafrente:
			vaiParaFrente();
			somStop();
			somEscolhido();
			visivelBotaoStop();
			inicializaTempoEscolhido(getTempoAtualizado());
			break;
		default:
			break;
		}
	}

	/**
	 * Step one of a two-dialog chain: the tapped row index becomes idMusica, and only then is the
	 * time dialog opened, so the track choice waits on the duration choice before playing.
	 */
	public void alertaDialogoMusica() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.music_icon);
		builder.setTitle(R.string.tituloDialogoMusica);
		builder.setItems(R.array.select_dialog_music,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						setIdMusica(which);
						alertaDialogoTempo();
					}
				});
		builder.setInverseBackgroundForced(true);
		builder.create();
		builder.show();
	}

	public void alertaDialogoTempo() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setIcon(R.drawable.ampulheta_mini);
		builder.setTitle(R.string.tituloDialogoTempo);
		builder.setItems(R.array.select_dialog_time,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {
						case 0:
							setTempoAtualizado(600000); // 10min	
							break;
						case 1:
							setTempoAtualizado(1200000); // 20min
							break;
						case 2:
							setTempoAtualizado(1800000); // 30min
							break;
						case 3:
							setTempoAtualizado(2400000); // 40min
							break;
						case 4:
							setTempoAtualizado(3000000); // 50min
							break;
						case 5:
							setTempoAtualizado(3600000); // 1h
							break;
						case 6:
							setTempoAtualizado(7200000); // 2h
							break;
						case 7:
							setTempoAtualizado(10800000); // 3h
							break;
						case 8:
							setTempoAtualizado(21600000); // 6h
							break;
						case 9:
							setTempoAtualizado(43200000); // 12h
							break;
						case 10:
							setTempoAtualizado(86400000); // 24h
							break;
						default:
							break;
						}
						somStop();
						somEscolhido();
						visivelBotaoStop();
						inicializaTempoEscolhido(getTempoAtualizado());
						
						// Aligns both arrow counters with the dialog choice so the next arrow
						// press steps from the chosen track and not from the last arrow position.
						contadorImagenstras = getIdMusica();
						contadorImagensfrente = getIdMusica();
					}
				});
		builder.setInverseBackgroundForced(true);
		builder.create();
		builder.show();
	}

	public void visivelBotaoStop() {
		btPlay.setVisibility(View.GONE);
		btStop.setVisibility(View.VISIBLE);
	}

	public void visivelBotaoPlay() {
		btPlay.setVisibility(View.VISIBLE);
		btStop.setVisibility(View.GONE);
	}

	public void somStop() {
		// With no player this does nothing, so it can be called before every start and on every
		// exit path.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			// Clearing the field after release means the next tocaSom builds a new player instead
			// of reusing a released one.
			mediaPlayer = null;
		}
	}

	public void somEscolhido() {
		// The background is changed before playback starts, both from the same index.
		trocaFundoApp(getIdMusica());
		tocaSom(arrayMusicas[getIdMusica()]);
	}

	public void tocaSom(int idSom) {
		mediaPlayer = MediaPlayer.create(getApplicationContext(),idSom);
		// Looping means the track never ends by itself; only somStop or the countdown ends it.
		mediaPlayer.setLooping(true);
		mediaPlayer.setVolume(100, 100);
		try {
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.start();
	}

	// --- ALERTA DE AVALIAÇÃO DO APP --- //
	public void exibirAlertaRateAPP() {
		AlertDialog.Builder alerta = new AlertDialog.Builder(this);
		alerta.setIcon(R.drawable.iconp);
		alerta.setTitle(R.string.tituloDialogoReteAPP);
		alerta.setMessage(R.string.TextoDialogoReteAPP);
		alerta.setPositiveButton(R.string.BotaoSim,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						urlPlay(urlPacoteRateAPP);
					}
				});
		alerta.setNegativeButton(R.string.BotaoCancelar,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alerta.show();
	}

	// --- ALERTA DE MAIS APPS DO DEVELOPER --- //
	public void exibirAlertaMaisAPP() {
		AlertDialog.Builder alerta = new AlertDialog.Builder(this);
		alerta.setIcon(R.drawable.iconp);
		alerta.setTitle(R.string.tituloDialogoMaisAPP);
		alerta.setMessage(R.string.TextoDialogoMaisAPP);
		alerta.setPositiveButton(R.string.BotaoSim,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						urlPlay(urlTodasAppPlay);
					}
				});
		alerta.setNegativeButton(R.string.BotaoCancelar,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alerta.show();
	}

	// --- ALERTA DE SAIR DO APP --- //
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean resultado;
		// The back key is consumed and replaced by a confirmation dialog, so the activity only
		// closes through its Yes button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exibirAlertaSair();
			resultado = true;
		} else
			resultado = super.onKeyDown(keyCode, event); // Permite que o teclado
															// continue tendo
															// suas funções
															// típicas
		return resultado;
	}

	public void exibirAlertaSair() {
		AlertDialog.Builder alerta = new AlertDialog.Builder(this);
		alerta.setIcon(R.drawable.iconp);
		alerta.setTitle(R.string.tituloAlertaSair);
		alerta.setMessage(R.string.textoAlertaSair);
		alerta.setPositiveButton(R.string.BotaoSim, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
						somStop();
					}
				});
		alerta.setNegativeButton(R.string.BotaoNao,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alerta.show();
	}

	// --- Controle de Volume do APP --- //
	public void audioControle() {
		// AudioManager - Controle de Áudio.
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The bar's range mirrors the device's own stream range, and its position starts at the
		// current level.
		int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		SeekBar volControl = findViewById(R.id.volbar);
		volControl.setMax(maxVolume);
		volControl.setProgress(curVolume);
		// Calling audioControle again, as the countdown does, sets a new range and position and
		// replaces this listener.
		volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				volume = progress;
				// Flag 0 changes the stream volume without showing the system volume panel.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,progress, 0);
			}
		});
	}
	
	// --- Temporizador para o Interistical --- //
	public void cicloTempoInteristical(long milessegundos) {
		// Runs once for the given span; onTick is empty and only onFinish acts, by raising
		// tempoInteristical.
		temporizadorInterisitical = new CountDownTimer(milessegundos, 1000) {
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				tempoInteristical = true;
			}
		};
		temporizadorInterisitical.start();
	}
	// --- Inicia Temporizador Escolhido --- //
	public void inicializaTempoEscolhido(long milessegundos) {

		// An older countdown is cancelled first so two timers never tick against the same fields
		// and label.
		if (count != null) {
			textTime.setText("");
			count.cancel();
		}

		count = new CountDownTimer(milessegundos, 1000) {

			public void onTick(long millisUntilFinished) {
				setTempoAtualizado(millisUntilFinished);
				// Hours, minutes and seconds are found by subtracting the larger units: 3725000 ms
				// gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown as
				// 01:02:05.
				textTime.setText(String.format(FORMAT,
										TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
										TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)	- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
										TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)	- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
				// In the last five seconds each one-second tick lowers volume by one step, about
				// five steps in all, and audioControle moves the bar to match.
				if (millisUntilFinished <= 5000) {
					volume = volume - 1;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume, 0);
					audioControle();
				}
			}
			
			// On expiry the music stops, the play button returns, and the timer span goes back to
			// the 30-minute default.
			public void onFinish() {
				textTime.setText("");
				volume = 2;
				somStop();
				visivelBotaoPlay();
				setTempoAtualizado(getTempoPadrao());
				VolumePadrao();
				audioControle();
			}
		};
		count.start();
	}

	public void cancelaTempo() {
		if (count != null) {
			count.cancel();
		}
	}

	public void tiraNomeDoAPP() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // Tira o nome do
															// APP.
	}

	public void tiraBarraDeStatus() {
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	// --- Volume Padrão para o App --- //
	public void VolumePadrao() {
		// Sets a fixed level of 5, whatever the device's maximum is, and does not touch the volume
		// field.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,5, 0);
	}

	public long getTempoAtualizado() {
		return tempoAtualizado;
	}

	public void setTempoAtualizado(long tempoAtualizado) {
		this.tempoAtualizado = tempoAtualizado;
	}

	public long getTempoPadrao() {
		return tempoPadrao;
	}

	public void setTempoPadrao(long tempoPadrao) {
		this.tempoPadrao = tempoPadrao;
	}

	public int getIdMusica() {
		return idMusica;
	}

	public void setIdMusica(int idMusica) {
		this.idMusica = idMusica;
	}
	
	public void trocaFundoApp(int idImage){
		// The index must be 0..4; anything else throws ArrayIndexOutOfBoundsException.
		mainLayout.setBackgroundResource(arrayImagensFundoApp[idImage]);
		
	}
	// --- Link APP para a Play Store --- //
	public void urlPlay(String url) {
		// ACTION_VIEW hands the market URI to whatever app handles it; if none does, startActivity
		// throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
	
	public void vaiParaFrente() {
		// Trace: from 3 the counter becomes 4; from 4 the test fails and it wraps to 0, giving the
		// cycle 0, 1, 2, 3, 4, 0.
		if (contadorImagensfrente <=paraFrente) {
			contadorImagensfrente++;
			setIdMusica(contadorImagensfrente);
			trocaFundoApp(contadorImagensfrente);
		}else {
			contadorImagensfrente = 0;
			setIdMusica(contadorImagensfrente);
			trocaFundoApp(contadorImagensfrente);
		}
		contadorImagenstras = contadorImagensfrente;		
	}
	public void vaiParaTras() {
		// Trace: from 0 it jumps to 4, otherwise it goes down one, giving the cycle 4, 3, 2, 1, 0,
		// 4.
		if (contadorImagenstras == 0) {
			contadorImagenstras =  paraTras;
			setIdMusica(contadorImagenstras);
			Log.w("APP", " R.id.bt_pratras: if "+contadorImagenstras);
			trocaFundoApp(contadorImagenstras);	
		}else {
			contadorImagenstras--;
			setIdMusica(contadorImagenstras);
			trocaFundoApp(contadorImagenstras);
		}
		
		contadorImagensfrente = contadorImagenstras;
	}

	public void retornoAdMob() {
		try {
			// The banner is built in code and added to the admob container. If any step throws,
			// the error is only logged, and adViewBanner is left null or holding an ad that never
			// loads.
			adViewBanner = new AdView(this);
			adViewBanner.setAdSize(AdSize.SMART_BANNER);
			adViewBanner.setAdUnitId(AD_UNIT_ID);
			LinearLayout layout = findViewById(R.id.admob);
			layout.addView(adViewBanner);			
			adRequest = new AdRequest.Builder().build(); // ANÚNCIOS REAIS.
			adViewBanner.loadAd(adRequest);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ADMOB", "ERRO retornoAdMob()" );
			
		}
	}
	@Override
	public void onDestroy() {
		// The banner is paused, resumed and destroyed together with the activity, each before the
		// super call. The countdown and the music end with the activity too.
		if (adViewBanner != null) {
			adViewBanner.destroy();
		}
		// The countdown is cancelled before the player is released, so no tick or finish callback
		// runs against a destroyed activity.
		cancelaTempo();
		somStop();
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		if (adViewBanner != null) {
			adViewBanner.pause();
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		if (adViewBanner != null) {
			adViewBanner.resume();
		}
		super.onResume();
	}

	
}
