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
import com.garberen.android.ApiStubRule;
import com.garberen.android.AppResources;
import com.garberen.android.Application;
import com.garberen.android.ui.leaserenewal.LeaseRenewalAgreementActivity;
import com.garberen.android.ui.leaserenewal.LeaseRenewalSignatureActivity;
import com.garberen.canvas.R;
import com.garberen.stub.ApiStub;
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
    LeaseRenewalAgreementActivity agreement = Robolectric.buildActivity(LeaseRenewalAgreementActivity.class,
        LeaseRenewalAgreementActivity.Companion.createIntent(Application.getAppContext(), "lt12")).setup().get();
    assertEquals(api.stub.baseEndpoint() + "api/lease_renewals/agreement_webview?id=lt12",
        shadowOf((WebView) agreement.findViewById(AppResources.Id.leaseRenewalAgreementWebView)).getLastLoadedUrl());
    ((CheckBox) agreement.findViewById(AppResources.Id.leaseRenewalUnderstandCheckbox)).setChecked(true);
    agreement.findViewById(AppResources.Id.leaseRenewalAgreementSignButton).performClick();
    IntentForResult forSignature = shadowOf(agreement).getNextStartedActivityForResult();

    LeaseRenewalSignatureActivity signature =
        Robolectric.buildActivity(LeaseRenewalSignatureActivity.class, forSignature.intent).setup().get();
    sign(signature.findViewById(R.id.leaseRenewalSignaturePad));
    signature.findViewById(R.id.leaseRenewalSignatureSubmitButton).performClick();
    ApiStubRule.await(signature::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
    ApiStub.Call call = lastCall(api, "lease_renewals/finalize");
    assertEquals("lt12", call.query.get("lease_term_option_id"));
    assertPng(call.rawBody);
    assertTrue(api.stub.store.get("lease_renewal").isJsonNull());

    shadowOf(agreement).receiveResult(forSignature.intent, Activity.RESULT_OK, null);
    assertTrue(agreement.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
  }
}
