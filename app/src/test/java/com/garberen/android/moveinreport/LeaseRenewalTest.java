/*
 * Walks the lease renewal flow through three activities built by hand under Robolectric, turning
 * each screen's started-for-result intent into the next screen so extras such as the chosen term
 * travel along. After the signature is submitted, the OK results are fed back in reverse order to
 * check that the agreement and term screens close too. The first test follows one term from choice
 * to finalize and inspects the finalize call and the stub's store. The second stores the stub's
 * user on the application, waits for the terms to fill in, and follows the ask-a-question button
 * into a prefilled new message. The sign, lastCall and assertPng helpers come from
 * MoveInReportTest.
 */
package com.garberen.android.moveinreport;

import static com.garberen.android.moveinreport.MoveInReportTest.assertPng;
import static com.garberen.android.moveinreport.MoveInReportTest.lastCall;
import static com.garberen.android.moveinreport.MoveInReportTest.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.garberen.android.ApiStubRule;
import com.garberen.android.AppResources;
import com.garberen.android.Application;
import com.garberen.android.ui.leaserenewal.LeaseRenewalAgreementActivity;
import com.garberen.android.ui.leaserenewal.LeaseRenewalChooseTermActivity;
import com.garberen.android.ui.leaserenewal.LeaseRenewalSignatureActivity;
import com.garberen.android.ui.messages.NewMessageActivity;
import com.garberen.canvas.R;
import com.garberen.stub.ApiStub;
import com.google.gson.Gson;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LeaseRenewalTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  @Test
  public void aChosenTermIsAgreedSignedAndFinalized() {
    LeaseRenewalChooseTermActivity choose = Robolectric.buildActivity(LeaseRenewalChooseTermActivity.class,
        LeaseRenewalChooseTermActivity.Companion.createIntent(Application.getAppContext())).setup().get();
    RadioGroup terms = choose.findViewById(AppResources.Id.leaseTermRadioGroup);
    ((RadioButton) terms.getChildAt(0)).setChecked(true);
    choose.findViewById(AppResources.Id.leaseRenewalNextButton).performClick();
    // Robolectric records the intent rather than launching the screen, so the next activity is
    // built from it by hand to keep the same extras.
    IntentForResult forAgreement = shadowOf(choose).getNextStartedActivityForResult();

    LeaseRenewalAgreementActivity agreement =
        Robolectric.buildActivity(LeaseRenewalAgreementActivity.class, forAgreement.intent).setup().get();
    // The agreement page is loaded from the stub's base endpoint with the chosen term's id as the
    // id query parameter.
    assertEquals(api.stub.baseEndpoint() + "api/lease_renewals/agreement_webview?id=lt12",
        shadowOf((WebView) agreement.findViewById(AppResources.Id.leaseRenewalAgreementWebView)).getLastLoadedUrl());
    ((CheckBox) agreement.findViewById(AppResources.Id.leaseRenewalUnderstandCheckbox)).setChecked(true);
    // The checkbox is ticked first, so pressing sign leads on to the signature screen read on the
    // next line.
    agreement.findViewById(AppResources.Id.leaseRenewalAgreementSignButton).performClick();
    IntentForResult forSignature = shadowOf(agreement).getNextStartedActivityForResult();

    LeaseRenewalSignatureActivity signature =
        Robolectric.buildActivity(LeaseRenewalSignatureActivity.class, forSignature.intent).setup().get();
    // sign idles the looper for a layout pass, then draws one four-point stroke on the pad.
    sign(signature.findViewById(R.id.leaseRenewalSignaturePad));
    signature.findViewById(R.id.leaseRenewalSignatureSubmitButton).performClick();
    // The screen finishes after the upload, so the finalize call is in the stub's log once this
    // wait returns.
    ApiStubRule.await(signature::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
    // lastCall returns the most recent call to this path, or null when there is none.
    ApiStub.Call call = lastCall(api, "lease_renewals/finalize");
    assertEquals("lt12", call.query.get("lease_term_option_id"));
    assertPng(call.rawBody);
    // A successful finalize is expected to leave lease_renewal as JSON null in the stub's store.
    assertTrue(api.stub.store.get("lease_renewal").isJsonNull());

    // Hands the signature screen's OK result back to the agreement screen, which must then finish
    // with OK itself; the same is repeated one level up for the term chooser.
    shadowOf(agreement).receiveResult(forSignature.intent, Activity.RESULT_OK, null);
    assertTrue(agreement.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
    shadowOf(choose).receiveResult(forAgreement.intent, Activity.RESULT_OK, null);
    assertTrue(choose.isFinishing());
  }

  @Test
  public void aStoredUserWithoutTheRenewalIsRefetchedAndAskAQuestionOpensANewMessage() throws Exception {
    // Round-trips the stub's user through Gson into an org.json object because setUserFromJson
    // takes a JSONObject.
    JSONObject user = new JSONObject(new Gson().toJson(api.stub.store.getAsJsonObject("user")));
    Application.getInstance().setUserFromJson(user);
    LeaseRenewalChooseTermActivity choose = Robolectric.buildActivity(LeaseRenewalChooseTermActivity.class,
        LeaseRenewalChooseTermActivity.Companion.createIntent(Application.getAppContext())).setup().get();
    RadioGroup terms = choose.findViewById(AppResources.Id.leaseTermRadioGroup);
    // The terms arrive asynchronously, so the test waits for both radio buttons before reading a
    // label.
    ApiStubRule.await(() -> terms.getChildCount() == 2);
    // The second term's label is expected to read as length, price and period in one line.
    assertEquals("6 months at $1,975 a month", ((RadioButton) terms.getChildAt(1)).getText().toString());

    choose.findViewById(AppResources.Id.leaseRenewalAskQuestionButton).performClick();
    NewMessageActivity question = Robolectric.buildActivity(NewMessageActivity.class,
        shadowOf(choose).getNextStartedActivity()).setup().get();
    assertEquals("Question about my lease renewal",
        ((EditText) question.findViewById(R.id.subject_edittext)).getText().toString());
  }
}
