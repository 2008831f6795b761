/*
 * Runs the send-message screen. It gets a view model for the send-message screen and observes its
 * view states and one-off events. Each state is drawn as one of several panes: loading, the
 * composer form with its bottom bar, the sent confirmation, or an error overlay; snackbars appear
 * on top. Form edits, taps and file-picker results are turned back into view-model actions, and
 * each of these actions reads the form's current data. A nested offset listener sorts the app bar
 * into expanded, collapsed or in-between and swaps the titles to match. The companion starters set
 * intent extras that onCreate and onOptionsItemSelected read.
 */
package com.melvinia.beacon.internal.domain.message

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.common.widget.BeaconAgentsView
import com.melvinia.beacon.internal.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.common.widget.BeaconFormView
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity.AppBarOffsetListener.AppBarState
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity.AppBarOffsetListener.AppBarState.COLLAPSED
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity.AppBarOffsetListener.AppBarState.EXPANDED
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity.AppBarOffsetListener.AppBarState.IDLE
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.applyBeaconColorWhenOnLightBackground
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.extensions.cleanUpBeaconFolder
import com.melvinia.beacon.internal.extensions.collapse
import com.melvinia.beacon.internal.extensions.expand
import com.melvinia.beacon.internal.extensions.handleAttachment
import com.melvinia.beacon.internal.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.openFileFromUri
import com.melvinia.beacon.internal.extensions.openFileSelector
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.store.AttachmentEvent
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.BeaconViewModelAction
import com.melvinia.beacon.internal.store.FormDefaults
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.ViewEvent
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import kotlin.math.abs
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

internal class BeaconSendMessageActivity : BeaconBaseActivity() {

  /**
   * Created on first access. The factory is keyed to the send-message screen, and
   * ViewModelProviders hands back the same instance for this activity across configuration
   * changes.
   */
  private val viewModel by lazy {
    val factory = BeaconComponent.from(this)
        .viewModelFactory(BeaconViewModelFactory.Screen.SEND_MESSAGE)
    ViewModelProviders.of(this, factory).get(BeaconViewModel::class.java)
  }
  /**
   * All of these lazy view lookups run on first use, so nothing may touch them before
   * setContentView in onCreate; a lookup that found no view would fail the non-null cast.
   */
  private val beaconBottomBar: BeaconComposerBottomBar by lazy {
    findViewById<BeaconComposerBottomBar>(R.id.beacon_send_message_bottom_bar)
  }
  private val beaconAgents: BeaconAgentsView by lazy { findViewById<BeaconAgentsView>(R.id.beacon_messages_agents) }
  private val beaconForm: BeaconFormView by lazy { findViewById<BeaconFormView>(R.id.beacon_message_form) }
  private val beaconSent: View by lazy { findViewById<View>(R.id.beacon_message_sent_container) }
  private val beaconSentTitle: TextView by lazy { findViewById<TextView>(R.id.beacon_message_sent_title) }
  private val beaconSentDescription: TextView by lazy { findViewById<TextView>(R.id.beacon_message_sent_description) }
  private val beaconSentIcon: ImageView by lazy { findViewById<ImageView>(R.id.beacon_message_sent_icon) }
  private val goToPreviousMessagesButton: Button by lazy {
    findViewById<Button>(R.id.message_action_sent_previous_messages)
  }
  private val beaconLoading: BeaconLoadingView by lazy { findViewById<BeaconLoadingView>(R.id.beacon_message_loading) }
  private val beaconMessage: BeaconMessageView by lazy { findViewById<BeaconMessageView>(R.id.beacon_message_error_view) }
  private val appBarLayout: AppBarLayout by lazy { findViewById<AppBarLayout>(R.id.appbar_layout) }
  private val collapsingToolbar: CollapsingToolbarLayout by lazy {
    findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
  }
  private val toolbarExpandedContent: View by lazy { findViewById<View>(R.id.toolbar_expanded_content) }
  private val expandedTitle: TextView by lazy { findViewById<TextView>(R.id.toolbar_expanded_title) }
  private val toolbarHeader: TextView by lazy { findViewById<TextView>(R.id.beacon_message_toolbar_subtitle1) }
  private val toolbarSubtitle: TextView by lazy { findViewById<TextView>(R.id.beacon_message_toolbar_subtitle2) }

  /**
   * Holds the last FormLoaded state that render drew; it is replaced on every FormLoaded.
   */
  private var currentState: FormState.FormLoaded = FormDefaults.empty()
  /**
   * Set on the first FormLoaded render and never cleared here, so the app bar is expanded from
   * code at most once per activity instance; later renders leave it where the user or keyboard put
   * it.
   */
  private var isExpanded = false
  // Stored scroll flags for restoring it in the layout parameters
  private var scrollFlags = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_send_message)
    // Read once here. The listener closure keeps this value for the collapsed title, so a later
    // updateTexts changes the expanded title but not this one.
    val title = stringResolver.title()

    // Register collapsing toolbar state listener
    appBarLayout.addOnOffsetChangedListener(object : AppBarOffsetListener() {
      override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarState) {
        when (state) {
          // Both the in-between and fully expanded positions show the expanded header; only a
          // fully collapsed bar shows the plain title.
          EXPANDED,
          IDLE -> showExpandedTitle()
          COLLAPSED -> showCollapsedTitle(title)
        }
      }
    })

    collapsingToolbar.title = title
    setSupportActionBar(toolbar)
    setupToolbar()

    expandedTitle.applyBeaconTextColour()
    toolbarHeader.applyBeaconTextColour()
    toolbarSubtitle.applyBeaconTextColour()
    collapsingToolbar.setCollapsedTitleTextColor(titleColor())
    collapsingToolbar.setBackgroundColor(backgroundColor())
    appBarLayout.setBackgroundColor(backgroundColor())
    collapsingToolbar.setContentScrimColor(backgroundColor())

    goToPreviousMessagesButton.applyBeaconColor()
    goToPreviousMessagesButton.applyBeaconTextColour()
    beaconSentIcon.applyBeaconColorWhenOnLightBackground()
    window.statusBarColor = statusBarColor()
    updateTexts()
    // Collapses the app bar when the keyboard opens, which frees room for the form; closing the
    // keyboard does not expand it again.
    KeyboardVisibilityEvent.setEventListener(this, KeyboardVisibilityEventListener { isOpened ->
      if (isOpened) {
        setAppBarExpanded(false)
      }
    })
    beaconAgents.setGravity(Gravity.CENTER)

    // Finishes after launching the conversations list, so Back from there does not return to this
    // screen.
    goToPreviousMessagesButton.setOnClickListener {
      BeaconConversationsActivity.start(this)
      finish()
    }

    if (intent.getBooleanExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", false)) {
      showAsRoot()
    }

    // Loads only on a fresh start. After a configuration change the retained view model already
    // holds a state, which onPostCreate observes again.
    if (savedInstanceState == null) {
      viewModel.dispatch(BeaconViewModelAction.RetryLoad)
    }
  }

  @SuppressLint("SetTextI18n")
  override fun updateTexts() {
    title = stringResolver.title()
    toolbarHeader.text = stringResolver.header()
    toolbarSubtitle.text = stringResolver.subtitle()
    expandedTitle.text = stringResolver.title()

    goToPreviousMessagesButton.text = stringResolver.previousMessagesText()

    beaconSentTitle.text = stringResolver.sentTitle()
    beaconSentDescription.text = "${stringResolver.sentDay()} ${stringResolver.sentTime()} ${stringResolver.previousMessagesText()}"

  }

  /**
   * Expanding first makes the expanded content and title visible; collapsing leaves their
   * visibility as it is.
   */
  private fun setAppBarExpanded(isExpanded: Boolean) {
    if (isExpanded) {
      toolbarExpandedContent.show()
      expandedTitle.show()
      appBarLayout.expand()
    } else {
      appBarLayout.collapse()
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        // Either extra means this screen was pushed over a secondary screen, so finishing returns
        // there; otherwise the shared up-navigation helper decides.
        val isFromSecondaryScreen = intent.getBooleanExtra("com.melvinia.beacon.uiOPENED_FROM_PREVIOUS_MESSAGE", false)
            || intent.getBooleanExtra("com.melvinia.beacon.uiOPENED_FROM_ARTICLES_SCREEN", false)

        if (isFromSecondaryScreen) {
          finish()
        } else {
          handleUpFromSecondary()
        }
        true
      }
      R.id.menu_close -> {
        closeBeacon()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  /**
   * Loading is handled before the when and returns early. It hides the keyboard and every pane
   * except the loading view.
   */
  fun render(state: ViewState) {
    if (state is ViewState.Loading) {
      beaconLoading.hideKeyboard()
      beaconSent.hide()
      beaconForm.hide()
      beaconMessage.hide()
      beaconLoading.show()
      beaconBottomBar.hide()
      return
    }

    when (state) {
      is FormState.FormLoaded -> {
        // Each FormLoaded rebinds the form and rebuilds the bottom bar from scratch.
        currentState = state
        showComposer()
        if (!isExpanded) {
          isExpanded = true
          setAppBarExpanded(true)
        }
        beaconAgents.setAgents(state.formOptions.agents)

        // isAuthenticatedOrPreAuthEnabled is true for a visitor or when Beacon reports no login;
        // the real email field is shown only for visitors.
        beaconForm.bind(
            state = state,
            itemClick = { openAttachment(Uri.parse(it.uri)) },
            deleteClick = { viewModel.dispatch(AttachmentEvent.AttachmentRemoved(it)) },
            nameDataChanged = { dispatchNameChanged() },
            subjectDataChanged = { dispatchSubjectChanged() },
            messageDataChanged = { dispatchMessageChanged() },
            emailDataChanged = { dispatchEmailChanged() },
            customFieldsDataChanged = { field, value -> setCustomField(field, value) },
            isAuthenticatedOrPreAuthEnabled = with(Beacon.datastore()) { isVisitor || !Beacon.isLoggedIn() },
            shouldShowActualEmailField = with(Beacon.datastore()) { isVisitor }
        )

        // The form is bound just above, so isValid reflects the state being drawn. Swapping the
        // two calls would judge the send button on the previous state.
        beaconBottomBar.setup(
            hasAttachment = state.contactForm.allowAttachments,
            isStandardMessage = state.formOptions.mode == MessageModeType.standard,
            isButtonSendEnable = beaconForm.isValid(),
            onAttachTapped = { viewModel.dispatch(BeaconViewModelAction.AttachTapped) },
            onSendMessageTapped = { sendMessage() }
        )

        beaconForm.showMissingFields(state.draft)
      }
      is FormState.FinishedState -> {
        // Collapses the bar, writes the stored flags back, and sizes the collapsing toolbar to the
        // plain toolbar's height, so only a single bar row stays above the confirmation.
        appBarLayout.collapse()
        collapsingToolbar.layoutParams = (collapsingToolbar.layoutParams as AppBarLayout.LayoutParams).apply {
          this.scrollFlags = this@BeaconSendMessageActivity.scrollFlags
          // Update the collapsing toolbar height
          this.height = toolbar.height
        }
        beaconSent.hideKeyboard()
        beaconSent.show()
        beaconLoading.hide()
        beaconForm.hide()
        beaconMessage.hide()
        beaconBottomBar.hide()

        // The Beacon folder under filesDir is cleared once the message is finished. RESULT_OK then
        // reaches a caller that used startForResult.
        filesDir.cleanUpBeaconFolder()
        setResult(Activity.RESULT_OK)
      }
      is FormState.SendErrorState -> {
        // SendErrorState is shown through the error overlay, and its retry submits the form again.
        showOverlay(state) { sendMessage() }
      }
      is FormState.ErrorState -> {
        // A load error retries with Refresh instead of resubmitting the form.
        showOverlay(state) { viewModel.dispatch(BeaconViewModelAction.Refresh) }
      }
      is AttachmentState.MaxAttachmentsReached -> {
        // Attachment limit and failure only show a snackbar over the form; the panes stay as they
        // were.
        Snackbar.make(beaconForm, stringResolver.attachmentLimitText(), Snackbar.LENGTH_LONG).show()
      }
      is AttachmentState.AttachmentFailed -> {
        Snackbar.make(beaconForm, stringResolver.attachmentFailedText(), Snackbar.LENGTH_LONG).show()
      }
      is FormState.ErrorMessageState -> {
        // Brings the composer back, then shows the resolved error text on the root view.
        showComposer()
        Snackbar.make(rootView(), stringResolver.errorMessage(state.message), Snackbar.LENGTH_LONG)
            .show()
      }
      else -> if (state is ViewState.ErrorState) {
        showOverlay(state, null)
      }
    }

  }

  private fun showComposer() {
    beaconSent.hide()
    beaconLoading.hide()
    beaconMessage.hide()
    beaconForm.show()
    beaconBottomBar.show()
  }

  /**
   * Hides the keyboard and all other panes, then passes the state and retry action to the error
   * view exactly as given.
   */
  private fun showOverlay(state: ViewState.ErrorState, retryAction: (() -> Unit)?) {
    beaconForm.hideKeyboard()
    beaconSent.hide()
    beaconLoading.hide()
    beaconForm.hide()
    beaconBottomBar.hide()
    beaconMessage.showError(state, retryAction)
  }

  /**
   * The when is a statement, so any event type other than OpenFileSelector is ignored.
   */
  fun handleEvent(event: ViewEvent) {
    when (event) {
      is ViewEvent.OpenFileSelector -> openFileSelector()
    }
  }

  override fun onActivityResult(
      requestCode: Int,
      resultCode: Int,
      data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    // The request code is not consulted. Every result that is OK and carries data is handled as an
    // attachment pick.
    if (resultCode == Activity.RESULT_OK && data != null) {
      val uri = data.data
      // The new attachment's index is the form's current count; with two attachments shown, the
      // added one gets 2.
      handleAttachment(
          uri,
          onSuccess = {
            viewModel.dispatch(
                AttachmentEvent.AttachmentAdded(
                    beaconForm.getAttachmentCount(),
                    Attachment.create(it)
                )
            )
          },
          onFailed = {
            Snackbar.make(beaconForm, it, Snackbar.LENGTH_LONG).show()
          },
          stringResolver = stringResolver
      )
    }

    // Sent after every result, cancelled ones included.
    viewModel.dispatch(BeaconViewModelAction.ScreenShown)
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.hs_beacon_quit, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onPause() {
    // Saves a draft from the live form before the superclass pause runs, so edits are kept each
    // time the screen leaves the foreground.
    viewModel.dispatch(BeaconViewModelAction.SaveDraft(beaconForm.collectFormData()))
    super.onPause()
  }

  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)

    // Observation starts here, after onCreate has already dispatched the load. The LiveData
    // delivers its latest value once the activity is started, so that first state still arrives;
    // null values are skipped.
    viewModel
        .viewState
        .observe(this, Observer {
          it?.let(::render)
        })

    viewModel
        .viewEvents
        .observe(this, Observer {
          it?.let(::handleEvent)
        })
  }

  private fun showExpandedTitle() {
    // A single space blanks the collapsing toolbar's own title while the expanded header shows the
    // texts.
    collapsingToolbar.title = " "
    toolbarHeader.visibility = View.VISIBLE
    toolbarSubtitle.visibility = View.VISIBLE
    beaconAgents.visibility = View.VISIBLE
  }

  private fun showCollapsedTitle(title: String) {
    collapsingToolbar.title = title
    // INVISIBLE rather than GONE keeps their layout space, so the header does not reflow while the
    // bar is collapsed.
    toolbarHeader.visibility = View.INVISIBLE
    toolbarSubtitle.visibility = View.INVISIBLE
    beaconAgents.visibility = View.INVISIBLE
  }

  private fun openAttachment(attachmentUri: Uri) {
    openFileFromUri(attachmentUri)
  }

  /*** CALLBACKS **/

  private fun sendMessage() {
    // Shared by the send button and the SendErrorState retry. The form data is collected at the
    // moment of the tap.
    viewModel.dispatch(BeaconViewModelAction.Submit(beaconForm.collectFormData()))
  }

  private fun dispatchNameChanged() {
    // Each change callback collects the whole form and sends only the one field that changed.
    viewModel.dispatch(BeaconViewModelAction.NameChanged(beaconForm.collectFormData().name))
  }

  private fun dispatchSubjectChanged() {
    viewModel.dispatch(BeaconViewModelAction.SubjectChanged(beaconForm.collectFormData().subject))
  }

  private fun dispatchMessageChanged() {
    viewModel.dispatch(BeaconViewModelAction.MessageChanged(beaconForm.collectFormData().message))
  }

  private fun dispatchEmailChanged() {
    viewModel.dispatch(BeaconViewModelAction.EmailChanged(beaconForm.collectFormData().email))
  }

  private fun setCustomField(
      field: BeaconCustomField,
      value: BeaconCustomFieldValue
  ) {
    // Custom fields pass the field and its value straight through, without reading the form.
    viewModel.dispatch(BeaconViewModelAction.CustomFieldChanged(field, value))
  }


  /**
   * Every starter builds an explicit intent for this activity. Only startForResult expects a
   * result, which the FinishedState branch sets.
   */
  companion object Launcher {
    fun startForResult(activity: Activity) {
      val intent = Intent(activity, BeaconSendMessageActivity::class.java)
      // The chooser checks this request code on the result.
      activity.startActivityForResult(intent, BeaconBaseActivity.sendMessageRequestCode())
    }

    fun start(context: Context) {
      val intent = Intent(context, BeaconSendMessageActivity::class.java)
      context.startActivity(intent)
    }

    fun startAsRoot(context: Context) {
      val intent = Intent(context, BeaconSendMessageActivity::class.java)
      intent.putExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", true)
      context.startActivity(intent)
    }

    fun startFromPreviousMessage(context: Context) {
      val intent = Intent(context, BeaconSendMessageActivity::class.java)
      intent.putExtra("com.melvinia.beacon.uiOPENED_FROM_PREVIOUS_MESSAGE", true)
      context.startActivity(intent)
    }

    fun startFromArticles(context: Context) {
      val intent = Intent(context, BeaconSendMessageActivity::class.java)
      intent.putExtra("com.melvinia.beacon.uiOPENED_FROM_ARTICLES_SCREEN", true)
      context.startActivity(intent)
    }
  }

  /**
   * Reports app bar position changes as three states and calls onStateChanged only when the state
   * actually changes.
   */
  abstract class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {
    /**
     * Starts as IDLE, so a first partial offset fires nothing, while a first offset of 0 fires
     * EXPANDED.
     */
    private var currentState: AppBarState = IDLE

    override fun onOffsetChanged(
        appBarLayout: AppBarLayout,
        offset: Int
    ) {
      // With totalScrollRange 300, offset 0 gives EXPANDED, -120 gives IDLE, and -300 or beyond
      // gives COLLAPSED.
      val previousState = currentState
      when {
        offset == 0 -> {
          if (previousState != EXPANDED) {
            onStateChanged(appBarLayout, EXPANDED)
          }
          currentState = EXPANDED
        }
        // abs covers the negative offsets the app bar reports while scrolling up, and >= also
        // treats overshoot as collapsed.
        abs(offset) >= appBarLayout.totalScrollRange -> {
          if (previousState != COLLAPSED) {
            onStateChanged(appBarLayout, COLLAPSED)
          }
          currentState = COLLAPSED
        }
        else -> {
          // Every offset strictly between the two ends maps to IDLE, so scrolling within that
          // range produces no further callbacks.
          if (previousState != IDLE) {
            onStateChanged(appBarLayout, IDLE)
          }
          currentState = IDLE
        }
      }
    }

    /**
     * Called only on transitions, with the new state and the layout that reported it.
     */
    abstract fun onStateChanged(
        appBarLayout: AppBarLayout,
        state: AppBarState
    )

    enum class AppBarState {
      EXPANDED, COLLAPSED, IDLE
    }
  }
}
