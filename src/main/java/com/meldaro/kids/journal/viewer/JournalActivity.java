/*
 * Shows one journal as a swipeable pager of interactive pages, with a thumbnail gallery in a top
 * panel and the page text in a bottom panel. onCreate reads the journal id, and buildJournalUI
 * wires the views and starts LoadJournalXml. That task's callback posts CATALOG_LOADED to the
 * handler, and only that handler step creates the adapters, restores progress and opens the start
 * page. Page turns then arrive through the adapter's idle and dragging callbacks, which update
 * progress, text, sound, autoplay and animations. Progress and the last page are kept in default
 * shared preferences under the journal id plus a suffix, such as "abc_progress" for id "abc".
 */
package com.meldaro.kids.journal.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.TrackableActionBarActivity;
import com.meldaro.kids.journal.ads.AdManager;
import com.meldaro.kids.journal.entity.Journal;
import com.meldaro.kids.journal.entity.JournalPage;
import com.meldaro.kids.journal.entity.PageTextAndSound;
import com.meldaro.kids.journal.entity.enums.Language;
import com.meldaro.kids.journal.sound.managers.AssetSoundManager;
import com.meldaro.kids.journal.sound.players.AudioPlayer;
import com.meldaro.kids.journal.utils.TextUtils;
import com.meldaro.kids.journal.utils.UIUtils;
import com.meldaro.kids.journal.viewer.page.ICompletable;
import com.meldaro.kids.journal.viewer.page.animation.AnimationsMananager;

import org.panel.Panel;

public class JournalActivity extends TrackableActionBarActivity {

    public static final String TAG_PROGRESS = "_progress";
    public static final String TAG_START_PAGE = "_start_page";
    public static final String TAG_INSTALLED_VERSION = "_installed_version";
    public static final String TAG_REQUIRES_RECHECK = "requires_recheck";
	public static final String TAG_INSTALLED_FROM_VIEWER = "installed_from_viewer";

	/**
	 * Only text and sound entries in this language are shown or played by setTextAndPlaySound.
	 */
	private static final Language CURRENT_LANGUAGE = Language.RU;

	public static final int MESSAGE_HIDE_BOTTOM_BAR = 0x01;
	public static final int CATALOG_LOADED = 0x02;

	/**
	 * ARGB color painted behind the selected gallery thumbnail.
	 */
	public static final int BORDER_COLOR = 0xFF0095B6;

	private Gallery gallery;
	/**
	 * Static, so it is shared by every instance; onDestroy resets it to null so a later launch
	 * reads a fresh id from its extras.
	 */
	public static String projectId = null;
	private BlockableViewPager pager;

	protected Panel topPanel;
	
	private PowerManager.WakeLock mWakeLock;
	private Journal journal;
	private ImageView ivBackToCatalog;

	protected Panel bottomPanel;
	/**
	 * Gallery thumbnail that last got the highlight, so the next selection can clear it.
	 */
	private View previous;
	private SharedPreferences preferences;
	
	/**
	 * Read from the launch extras; when true, onDestroy shows a video ad.
	 */
	private boolean showAd = false;
	/**
	 * Read from the launch extras; when false, the bottom text panel stays hidden on every page.
	 */
	private boolean showText = true;

	/**
	 * Created during activity construction on the main thread, so both message kinds run there and
	 * CATALOG_LOADED can touch views after the background load.
	 */
	private final Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			// A screen left before its journal was read builds nothing and stores nothing.
			if (isDestroyed()) {
				return;
			}
			switch (msg.what) {
			case MESSAGE_HIDE_BOTTOM_BAR:
				// Hiding the system buttons is only attempted from Honeycomb on and while the
				// activity is not finishing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
						&& !isFinishing()) {
					UIUtils.hideBottomButtons(JournalActivity.this);
				}
				break;
			case CATALOG_LOADED:
				// A null journal here means LoadJournalXml could not parse the file.
				if (journal != null) {
					if (journal.noSwipe == Boolean.TRUE) {
						pager.disableSwipe();
					}
					// Quest journals restore saved progress before the adapters exist, because the
					// pager's page count is progress plus one.
					if(journal.quest == Boolean.TRUE) {
						journal.setProgress(getProgress());
					}
					findViewById(R.id.load_journal_progress).setVisibility(View.GONE);

					// The gallery sits inside the top panel and gets its adapter only now, once
					// the journal exists.
					gallery = (Gallery) topPanel.findViewById(R.id.top_panel_content);
					gallery.setAdapter(new PreviewImageAdapter(
							JournalActivity.this, journal, pager));	

					JournalPagerAdapter adapter = createJournalPagerAdapter(
							JournalActivity.this, journal, pager);
					pager.setAdapter(adapter);

					AudioPlayer.setCorrectAndWrongPhrases(journal);
					setPagerAdapterListener(pager, journal, gallery, adapter);
					setGalleryListeners(pager, gallery);
					
					// Example: a saved start page of 5 with progress 3 gives 4 pages, so page 0
					// opens instead; with no pages nothing opens.
					int startPage = getStartPage();
					if(adapter.getCount() > startPage) {
					    openPage(startPage);
					} else if (adapter.getCount() > 0) {
                        openPage(0);
                    }
				} else {
                    // The id is written with commit, which stores it synchronously before the
                    // activity closes.
                    preferences.edit().putString(
                        getString(R.string.key_damaged_journal), 
                        projectId).commit();
				    finish();
				}
				break;
			}
		}
	};

    /**
     * Called only from the CATALOG_LOADED step. It moves the pager and gallery to the page, turns
     * on autoplay if allowed, shows its text and sound, and starts animations, which are numbered
     * from 1, so page 0 uses 1.
     */
    private void openPage(int pageNumber) {
        pager.setCurrentItem(pageNumber, true);
        gallery.setSelection(pageNumber, false);
        
        if(isAutoplayEnabled()) {
            initAutoplayBehaviour();
		}
        
        setTextAndPlaySound(journal.getPageAtPosition(pageNumber));
        AnimationsMananager.startAnimationForPage(pageNumber + 1);
    }
	
	/**
	 * Overridable factory so a subclass can supply its own adapter for the pager.
	 */
	protected JournalPagerAdapter createJournalPagerAdapter(Context context,
                                            Journal journal, BlockableViewPager pager) {
	    return new JournalPagerAdapter(context, journal, pager);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
        // The lock is only created when the preference allows it; onResume and onPause acquire and
        // release it under the same check.
        if (isWakeLockEnabled()) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
        }
		
		// Bottom system buttons are hidden one second after creation.
		sendMessage(MESSAGE_HIDE_BOTTOM_BAR, 1000);

		// Getting projectId from intent
		final Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			projectId = extras.getString("journal_id");
			showAd = extras.getBoolean("show_ad", false);
			showText = extras.getBoolean("show_text", true);
		}
		// Without a journal_id extra the id comes from getJournalId, which throws here, so a
		// subclass must override it to launch without extras.
		if(projectId == null) {
		    projectId = getJournalId();
		}
		buildJournalUI();
		
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	}

	/**
	 * Hook for launches without a journal_id extra; this class has no id to give and fails.
	 */
	protected String getJournalId() {
		throw new IllegalStateException("ProjectID is not provided with extras, key: journal_id");
	}

    private boolean isWakeLockEnabled() {
        return preferences.getBoolean(getString(R.string.key_wake_lock), true);
    }
    
    private boolean isTextEnabled() {
        return preferences.getBoolean(getString(R.string.key_text_enabled), true);
    }

	/**
	 * Removing pending messages of the same kind first keeps at most one of each queued, so a
	 * repeat call restarts the delay.
	 */
	protected void sendMessage(int eventType, int delay) {
		handler.removeMessages(eventType);
		handler.sendEmptyMessageDelayed(eventType, delay);
	}

	/**
	 * Back first closes an open top panel, and only finishes the activity when the panel is
	 * already closed.
	 */
	public void onBackPressed() {
		if (isTopPanelOpened()) {
			toggleTopPanel();
		} else {
			finish();
		}
	}

	private boolean isTopPanelOpened() {
		return topPanel != null && topPanel.isOpen();
	}

	private void toggleTopPanel() {
		if (topPanel != null) {
			topPanel.setOpen(!topPanel.isOpen(), false);				
		}
	}
			
	private void toggleBottomPanel() {
		if (bottomPanel != null) {
		    bottomPanel.setOpen(!bottomPanel.isOpen(), false);				
		}
	}

	/**
	 * releaseResources runs first, so a rebuild frees the old adapter's bitmaps and the players;
	 * on the first call the pager is still null and only the players are released.
	 */
	private void buildJournalUI() {
	    releaseResources();
		setContentView(R.layout.viewer);
				
		pager = (BlockableViewPager) findViewById(R.id.viewer_pager);
		topPanel = (Panel) findViewById(R.id.topPanel);
		// Focus follows the panel: the opened panel takes it, and the pager gets it back when the
		// panel closes.
		topPanel.setOnPanelListener(new Panel.OnPanelListener() {
			
			@Override
			public void onPanelOpened(Panel panel) {
				panel.requestFocus();
			}
			
			@Override
			public void onPanelClosed(Panel panel) {
				pager.requestFocus();
			}
		});

		ivBackToCatalog = (ImageView) findViewById(R.id.top_panel_button_home);
		ivBackToCatalog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// The home button shows only when Build.IS_TALES() is true.
		if(com.meldaro.kids.journal.build.Build.IS_TALES()) { 
		    ivBackToCatalog.setVisibility(View.VISIBLE);
		} else {
		    ivBackToCatalog.setVisibility(View.GONE);
		}
		  
        bottomPanel = (Panel) findViewById(R.id.bottomPanel);
        // The bottom panel starts open when text is enabled in the preferences;
        // setTextAndPlaySound still hides it for pages without text.
        if(isTextEnabled()) {
            bottomPanel.setOpen(true, false);
        }
		TextView bottomPanelTextView = (TextView) bottomPanel
				.findViewById(R.id.bottom_panel_content);
		bottomPanelTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

		// A touch on the pager closes an open top panel; returning false leaves the touch to the
		// pager, so swiping still works.
		pager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && topPanel.isOpen()) {
					topPanel.setOpen(false, true);
				}
				
				return false;
			}
		});
		
		doLoadJournal();
	}

	/**
	 * Protected so a subclass can load differently; the callback sends CATALOG_LOADED with no
	 * delay after the journal is set on the activity.
	 */
	protected void doLoadJournal() {
	    new LoadJournalXml(this, projectId, new Runnable() {
            @Override
            public void run() {
                sendMessage(CATALOG_LOADED, 0);
            }
        }).execute();
	}

	/**
	 * Each time the player runs the autoplay listener, the pager advances one page, stopping at
	 * the last page the adapter counts, which is the last unlocked page.
	 */
	private void initAutoplayBehaviour() {
        UIUtils.setFixedSpeedScroller(pager);
        AudioPlayer audioPlayer = AudioPlayer.getInstance(this);
        audioPlayer.setAutoplay(true);
        audioPlayer.setOnAutoplayListener(new Runnable() {

            @Override
            public void run() {
                if(pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            }
        });
    }

    /**
     * Builds with progress never autoplay; otherwise the preference decides, defaulting to on.
     */
    private boolean isAutoplayEnabled() {
        if(com.meldaro.kids.journal.build.Build.HAS_PROGRESS()) {
            return false;
        }
        return preferences.getBoolean(getString(R.string.key_autoplay), true);
    }

    /**
     * Attaches the callbacks that drive each page turn; the anonymous listener keeps the last
     * settled page and a turn counter across calls.
     */
    private void setPagerAdapterListener(final BlockableViewPager pager, 
            final Journal catalog, final Gallery gallery, final JournalPagerAdapter journalPagerAdapter) {
		journalPagerAdapter.setOnPageScrollStateChanged(new JournalPagerAdapter.IOnPageScrollStateChanged() {
			private int previousPage = 0;
            private int counter = 0;

            @Override
			public void idle() {                
				int newPosition = pager.getCurrentItem();
				// The work below runs only when the settled page differs from the last one, so a
				// drag back to the same page does not replay sound.
				if (newPosition != previousPage) {
                    counter++;
				    if (counter % 10 == 0 && showAd) {
				        // No ad is shown on page turns.
                    }
					// The journal's progress is set to the new position on every turn.
					catalog.setProgress(newPosition);
					setTextAndPlaySound(catalog.getPageAtPosition(newPosition));
					
					View currentView = journalPagerAdapter.getViewAtPosition(newPosition);
					// A page that reports it is not completable unlocks the next page at once
					// through updateProgress.
					if (currentView instanceof ICompletable) {
					    ICompletable completable = (ICompletable) currentView;
					    if(!completable.isCompletable()) {
					        updateProgress();
					    }
					}

					// The page just left is reset with playAgain so it starts fresh when
					// revisited.
					View previousView = journalPagerAdapter.getViewAtPosition(previousPage);
                    if (previousView instanceof ICompletable) {
                        ((ICompletable) previousView).playAgain();
                    }
                    previousPage = newPosition;
					
                    // Autoplay, turned off by dragging, is switched back on here if the preference
                    // allows.
                    AudioPlayer.getInstance(JournalActivity.this).setAutoplay(isAutoplayEnabled());
				}
				gallery.setSelection(newPosition, false);
				updateGallerySelection();
				
				AnimationsMananager.startAnimationForPage(newPosition + 1);
			}
			
			// Any drag stops animations and autoplay and closes the top panel.
			@Override
			public void dragging() {
				AnimationsMananager.stopAll();
				AudioPlayer.getInstance(JournalActivity.this).setAutoplay(false);
				
				if (topPanel.isOpen()) {
					topPanel.setOpen(false, true);
				}
			}
		});
		
	}

    /**
     * Only the newly selected thumbnail keeps the highlight color; the one before goes back to
     * transparent.
     */
    private void updateGallerySelection() {
        if (previous != null) {
            previous.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        gallery.getSelectedView().setBackgroundColor(BORDER_COLOR);
        previous = gallery.getSelectedView();
    }

	private void setGalleryListeners(final BlockableViewPager pager, final Gallery gallery) {
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Thumbnails past the journal's progress do not respond, so the gallery cannot
				// jump ahead of unlocked pages.
				if (position <= journal.getProgress()) {
					pager.setCurrentItem(position, true);
					topPanel.setOpen(false, true);
				}
			}
		});
	}

	/**
	 * Stops both sound players, then uses the first entry whose language matches; later matching
	 * entries are ignored.
	 */
	private void setTextAndPlaySound(JournalPage page) {
		AudioPlayer.stop();
		AssetSoundManager.stop();
		for (PageTextAndSound textAndSound : page.getTextAndSounds()) {
			if (textAndSound.lang == CURRENT_LANGUAGE) {
				TextView bottomPanelTextView = (TextView) bottomPanel.findViewById(R.id.bottom_panel_content);
                String text = textAndSound.getText();
                // Empty text or show_text false hides the panel; otherwise the text is set and
                // scrolled back to the top.
                if (TextUtils.isEmpty(text) || ! showText) {
                    bottomPanel.setVisibility(View.GONE);
                } else {
				    bottomPanelTextView.setText(text);
				    bottomPanelTextView.scrollTo(0, 0);
				    bottomPanel.setVisibility(View.VISIBLE);
                }

				if (TextUtils.isNotEmpty(textAndSound.sound)) {
				    AudioPlayer audioPlayer = AudioPlayer.getInstance(this);
					audioPlayer.playSound(textAndSound.sound);
				}
				return;
			}
		}
        // No entry in the current language leaves the panel hidden and plays nothing.
        bottomPanel.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		releaseResources(); 
		// Clearing the static id keeps it from carrying over into the next activity instance.
		projectId = null;

		if(showAd) {
		    AdManager.showVideoAd(this, null);
		} 
	}

	/**
	 * Releases both player singletons and recycles the bitmaps of every cached page view.
	 */
	private void releaseResources() {
	    AudioPlayer.release();
        AssetSoundManager.release();
        
        if(pager != null) {
            JournalPagerAdapter adapter = (JournalPagerAdapter) pager.getAdapter();
            if(adapter != null) {
                adapter.clearCache();
            }
        }
	}
	
	/**
	 * Only quest journals below their last page advance, and progress becomes the current page
	 * plus one. Example: with ten pages, viewing page 3 gives progress 4, and both adapters are
	 * notified so the pager's count grows to 5 before the value is saved.
	 */
	public void updateProgress() {
		if(journal.quest == Boolean.TRUE && journal.getProgress() < journal.getNumberOfPages() - 1) {
			journal.setProgress(pager.getCurrentItem() + 1);
			pager.getAdapter().notifyDataSetChanged();
			((BaseAdapter)gallery.getAdapter()).notifyDataSetChanged();
			saveProgress();
		}
	}
	
	/**
	 * Runs on each onStop; the key is the journal id plus TAG_START_PAGE, read back by
	 * getStartPage.
	 */
	private void saveLastPage() {
	    if (journal != null && pager != null) {
    		preferences.edit().putInt(journal.id + TAG_START_PAGE, pager.getCurrentItem()).commit();
	    }
    }

	private int getProgress() {
        if (journal != null) {
		    return preferences.getInt(journal.id + TAG_PROGRESS, 0);
		} 
		return 0;
	}
	
	private void saveProgress() {
        if (journal != null) {
		    preferences.edit().putInt(journal.id + TAG_PROGRESS, journal.getProgress()).commit();
		}
	}
	
	/**
	 * Page 0 is used when the start-over preference is set, the build has no progress, or no
	 * journal is loaded.
	 */
	private int getStartPage(){
		if(isStartOver() || ! com.meldaro.kids.journal.build.Build.HAS_PROGRESS() || journal == null){
			return 0;
		} else {
			return preferences.getInt(journal.id + TAG_START_PAGE, 0);	
		}
	}

	private boolean isStartOver(){
		return preferences.getBoolean(getString(R.string.key_start_over), false);
	}

	/**
	 * The wake lock is held only while the activity is in the foreground.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        if(isWakeLockEnabled() && mWakeLock != null)
            mWakeLock.acquire();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if(isWakeLockEnabled() && mWakeLock != null)
            mWakeLock.release();
    }

    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The current page is saved and sound stopped whenever the screen leaves view.
		saveLastPage();
        AudioPlayer.stop();
        AssetSoundManager.stop();
	}

	/**
	 * Called by LoadJournalXml on the main thread before CATALOG_LOADED is sent; it may receive
	 * null.
	 */
	public void setJournal(Journal journal) {
		this.journal = journal;
	}

    /**
     * D-pad up and down toggle the top and bottom panels and consume the key; other keys get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            toggleTopPanel();
            return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            toggleBottomPanel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
