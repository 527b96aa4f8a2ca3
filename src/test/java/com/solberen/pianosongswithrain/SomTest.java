/*
 * Drives the Som activity under Robolectric as a user would: clicks on its buttons, back-key
 * events, dialog buttons and the emulated main-looper clock. Every MediaPlayer the app creates is
 * caught by a create listener, in creation order, so the newest one stands for what is playing
 * now. The tests check track and background, the countdown text, the music stream volume, the
 * store intents and the banner's load, pause and destroy calls. The media info and the listener
 * are registered in abreApp before the activity is built, so that players made at any point of its
 * life are known and caught.
 */
package com.solberen.pianosongswithrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SomTest {
	/**
	 * MUSICAS and FUNDOS are read by the same index: track i goes with background i, which is how
	 * tocando checks both for one track number.
	 */
	private static final int[] MUSICAS = {R.raw.som1, R.raw.som2, R.raw.som3, R.raw.som4, R.raw.som5};
	private static final int[] FUNDOS = {R.drawable.i1, R.drawable.i2, R.drawable.i3, R.drawable.i4, R.drawable.i5};
	/**
	 * Holds the data source for each MUSICAS entry at the same index, so tocando can compare it
	 * with the source of the current player.
	 */
	private final DataSource[] faixas = new DataSource[MUSICAS.length];
	/**
	 * Filled by the create listener in creation order, and never cleared within a test, so the
	 * last element is the newest player.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private ActivityController<Som> controller;
	private Som som;
	private AudioManager audio;

	@Before
	public void abreApp() {
		// The emulated device knows each track as media, as a real device would decode it. An hour
		// long, since Robolectric doubles a looping player's events at each loop.
		for (int i = 0; i < MUSICAS.length; i++) {
			Uri uri = Uri.parse("android.resource://com.solberen.pianosongswithrain/" + MUSICAS[i]);
			faixas[i] = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
			// Duration 3600000 ms is one hour, and the second argument gives no preparation delay.
			ShadowMediaPlayer.addMediaInfo(faixas[i], new ShadowMediaPlayer.MediaInfo(3600000, 0));
		}
		// Registered before the activity is built, so even players made during setup are recorded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildActivity(Som.class).setup();
		som = controller.get();
		audio = som.getSystemService(AudioManager.class);
	}

	private void clica(int id) {
		som.findViewById(id).performClick();
		// Runs the tasks the click posted on the main looper, such as dialogs and timer updates,
		// before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void passa(int segundos) {
		// Moves the emulated clock forward and runs every task that falls due in that span, which
		// is what makes the countdown tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
	}

	private String tempo() {
		return ((TextView) som.findViewById(R.id.txtTime)).getText().toString();
	}

	private boolean visivel(int id) {
		return som.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private ShadowMediaPlayer atual() {
		// Throws IndexOutOfBoundsException if no player has been created yet.
		return shadowOf(players.get(players.size() - 1));
	}

	/** The last player plays the track's looping music and the background is the track's. */
	private void tocando(int faixa) {
		ShadowMediaPlayer player = atual();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(players.get(players.size() - 1).isLooping());
		assertEquals(faixas[faixa], player.getDataSource());
		// The background is matched by the resource id it was built from, not by comparing images.
		assertEquals(FUNDOS[faixa],
				shadowOf(som.findViewById(R.id.main_layout).getBackground()).getCreatedFromResId());
		assertFalse(visivel(R.id.bt_play));
		assertTrue(visivel(R.id.bt_stop));
	}

	private AlertDialog dialogo() {
		// Only the most recently shown dialog is reachable, so each helper acts on whichever
		// dialog the last step opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void botao(int qual) {
		dialogo().getButton(qual).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void abreSemTituloEmTelaCheiaComBannerEVolume() {
		Intent inicio = som.getPackageManager().getLaunchIntentForPackage(som.getPackageName());
		assertEquals(Som.class.getName(), inicio.getComponent().getClassName());
		assertTrue(som.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((som.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(visivel(R.id.bt_play));
		assertFalse(visivel(R.id.bt_stop));
		LinearLayout admob = som.findViewById(R.id.admob);
		AdView banner = (AdView) admob.getChildAt(0);
		assertEquals("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", banner.getAdUnitId());
		assertSame(AdSize.SMART_BANNER, banner.getAdSize());
		assertEquals(1, banner.getRequestsLoaded());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		SeekBar volbar = som.findViewById(R.id.volbar);
		// Because the bar's maximum equals the stream maximum, its progress reads directly as the
		// volume index, here the default of 5.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volbar.getMax());
		assertEquals(5, volbar.getProgress());
	}

	@Test
	public void playTocaAPrimeiraFaixaEContaTrintaMinutos() {
		clica(R.id.bt_play);
		tocando(0);
		assertEquals("00:30:00", tempo());
		passa(61);
		// 1800 s minus 61 s leaves 1739 s, which is 28 minutes 59 seconds.
		assertEquals("00:28:59", tempo());
	}

	@Test
	public void stopParaEPlayRetomaDoTempoQueFaltava() {
		clica(R.id.bt_play);
		passa(10);
		clica(R.id.bt_stop);
		assertEquals(ShadowMediaPlayer.State.END, atual().getState());
		assertTrue(visivel(R.id.bt_play));
		assertFalse(visivel(R.id.bt_stop));
		passa(10);
		// Ten seconds played leaves 1790 s, that is 29:50, and the further ten seconds while
		// stopped do not change it.
		assertEquals("00:29:50", tempo());
		clica(R.id.bt_play);
		tocando(0);
		assertEquals("00:29:50", tempo());
	}

	@Test
	public void proximaTrocaFaixaEFundo() {
		clica(R.id.bt_play);
		passa(5);
		// Kept before the click, since the click adds a new player and atual() would then point at
		// the new one.
		MediaPlayer antigo = players.get(players.size() - 1);
		clica(R.id.bt_prafrente);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(antigo).getState());
		tocando(1);
		passa(1);
		// Five seconds before the switch and one after give 1800 − 6 = 1794 s, so the countdown
		// carries on across the track change.
		assertEquals("00:29:54", tempo());
	}

	@Test
	public void voltarTrocaParaAFaixaAnterior() {
		clica(R.id.bt_prafrente);
		clica(R.id.bt_prafrente);
		clica(R.id.bt_pratras);
		// Two forward clicks reach index 2 and one back click reaches 1; playback starts without
		// play ever being clicked.
		tocando(1);
	}

	@Test
	public void escolhaDeFaixaEDuracao() {
		clica(R.id.bt_chooseMusic);
		assertEquals(5, shadowOf(dialogo()).getItems().length);
		shadowOf(dialogo()).clickOnItem(3);
		// Picking track 3 from the first list of five opens a second list of eleven durations, and
		// item 0 leads to the 10-minute count checked below.
		assertEquals(11, shadowOf(dialogo()).getItems().length);
		shadowOf(dialogo()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		tocando(3);
		// Closing the dialogs moves the emulated clock on by some milliseconds.
		assertTrue(tempo(), tempo().matches("00:(10:00|09:59)"));
		clica(R.id.bt_prafrente);
		tocando(4);
		clica(R.id.bt_pratras);
		clica(R.id.bt_pratras);
		// From track 4, two back clicks step down to track 2.
		tocando(2);
	}

	/** Yes in the dialog behind the button opens the store link. */
	private void simAbreALoja(int id, String link) {
		clica(id);
		botao(AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(som).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(link, intent.getDataString());
	}

	@Test
	public void avaliarAbreALojaNosDetalhes() {
		simAbreALoja(R.id.bt_rating, "market://details?id=com.example.pianosongswithrain");
	}

	@Test
	public void maisAppsAbreABuscaDaLoja() {
		simAbreALoja(R.id.bt_more_app, "market://search?q=pub:ExamplePublisher");
	}

	@Test
	public void voltarPedeConfirmacaoESimFechaEParaAMusica() {
		clica(R.id.bt_play);
		som.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A back-key press alone leaves the activity open; only the positive button of the
		// confirmation dialog finishes it.
		assertFalse(som.isFinishing());
		botao(AlertDialog.BUTTON_POSITIVE);
		assertTrue(som.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, atual().getState());
	}

	@Test
	public void barraDeVolumeMudaOVolumeDaMusica() {
		((SeekBar) som.findViewById(R.id.volbar)).setProgress(8);
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void fimDoTempoBaixaOVolumeParaEVoltaAoPadrao() {
		clica(R.id.bt_play);
		// 1796 s leaves 4 s on the clock, and at that point the stream and the bar have both been
		// lowered to 3.
		passa(1796);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(3, ((SeekBar) som.findViewById(R.id.volbar)).getProgress());
		passa(4);
		assertEquals(ShadowMediaPlayer.State.END, atual().getState());
		assertTrue(visivel(R.id.bt_play));
		// Once the full 1800 s have passed, the player has ended, the time text is empty and the
		// volume is back at 5; a new play starts again from 30:00.
		assertEquals("", tempo());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		clica(R.id.bt_play);
		assertEquals("00:30:00", tempo());
	}

	@Test
	public void bannerEMusicaAcompanhamAVidaDaActivity() {
		clica(R.id.bt_play);
		AdView banner = (AdView) ((LinearLayout) som.findViewById(R.id.admob)).getChildAt(0);
		controller.pause();
		assertTrue(banner.isPaused());
		controller.resume();
		assertFalse(banner.isPaused());
		// The full teardown must destroy the banner and end the player; five more seconds of clock
		// then leave the time text unchanged.
		controller.pause().stop().destroy();
		assertTrue(banner.isDestroyed());
		assertEquals(ShadowMediaPlayer.State.END, atual().getState());
		String tempo = tempo();
		passa(5);
		assertEquals(tempo, tempo());
	}

	// --- Caminhos de erro --- //

	@Test
	public void stopAntesDePlayNaoFazNada() {
		clica(R.id.bt_stop);
		// Stop with nothing playing creates no player and starts no countdown.
		assertTrue(players.isEmpty());
		assertTrue(visivel(R.id.bt_play));
		assertEquals("", tempo());
	}

	@Test
	public void cancelarENaoNaoAbremNemFecham() {
		clica(R.id.bt_rating);
		botao(AlertDialog.BUTTON_NEGATIVE);
		clica(R.id.bt_more_app);
		botao(AlertDialog.BUTTON_NEGATIVE);
		// The negative buttons start no activity; a null result shows nothing was queued.
		assertNull(shadowOf(som).getNextStartedActivity());
		clica(R.id.bt_play);
		som.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		botao(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(som.isFinishing());
		tocando(0);
	}

	@Test
	public void proximaEVoltarDaoAVolta() {
		// Five forward clicks over five tracks wrap round to track 0, and one back click from 0
		// wraps to track 4.
		for (int i = 0; i < 5; i++) {
			clica(R.id.bt_prafrente);
		}
		tocando(0);
		clica(R.id.bt_pratras);
		tocando(4);
	}
}
