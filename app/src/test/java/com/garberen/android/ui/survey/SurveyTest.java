/*
 * A Robolectric test that walks survey s1 against the API stub. It goes from the intro through a
 * range, a free-text, a multiple-choice and a multiple-select question. It checks that an empty
 * free-text answer is refused with a toast and the same question stays. After the last Next, the
 * activity must finish and the stub must hold the answers in question order.
 */
package com.garberen.android.ui.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.garberen.android.ApiStubRule;
import com.garberen.android.Application;
import com.garberen.canvas.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  @Test
  public void eachQuestionTypeIsAnsweredInTurnAndSubmittedAndAnUnansweredOneCannotAdvance() {
    SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class,
        SurveyActivity.Companion.createIntent(Application.getAppContext(), "s1")).setup().get();
    // The start button exists only once the survey has loaded.
    ApiStubRule.await(() -> survey.findViewById(R.id.surveyStartButton) != null);
    assertEquals("Tell us how we are doing: four short questions.", text(survey, R.id.surveyIntroDescription));
    survey.findViewById(R.id.surveyStartButton).performClick();

    ((SeekBar) survey.findViewById(R.id.surveyQuestionRangeRatingSeekBar)).setProgress(3);
    // Progress 3 on the seek bar shows as 4, and "4" is the value later stored for q1.
    assertEquals("4", text(survey, R.id.surveyQuestionRangeCurrentValue));
    survey.findViewById(R.id.surveyQuestionRangeNextButton).performClick();

    assertEquals("What could we do better?", text(survey, R.id.surveyQuestionFreeTextText));
    survey.findViewById(R.id.surveyQuestionFreeTextNextButton).performClick();
    assertEquals("Please answer the question first.", ShadowToast.getTextOfLatestToast());
    assertEquals("What could we do better?", text(survey, R.id.surveyQuestionFreeTextText));
    ((EditText) survey.findViewById(R.id.surveyQuestionFreeTextInput)).setText("More bike racks");
    survey.findViewById(R.id.surveyQuestionFreeTextNextButton).performClick();

    // This Next press comes before any choice is made. The stored answers give q3 choice c2 and q4
    // its own choices, which holds only if this press did not advance.
    survey.findViewById(R.id.surveyQuestionMultipleChoiceNextButton).performClick();
    ViewGroup radios = survey.findViewById(R.id.surveyQuestionMultipleChoiceRadioGroup);
    assertEquals(3, radios.getChildCount());
    ((RadioButton) radios.getChildAt(1)).setChecked(true);
    // The second radio was checked on the line above, and it is stored as choice c2.
    survey.findViewById(R.id.surveyQuestionMultipleChoiceNextButton).performClick();

    // The progress bar reads 4 on the fourth question.
    assertEquals(4, ((android.widget.ProgressBar) survey.findViewById(R.id.surveyProgressBar)).getProgress());
    // Boxes 0 and 2 are checked below and are stored as choice_ids c4 and c6.
    ViewGroup boxes = survey.findViewById(R.id.surveyQuestionMultipleSelectCheckBoxLayout);
    ((CheckBox) boxes.getChildAt(0)).setChecked(true);
    ((CheckBox) boxes.getChildAt(2)).setChecked(true);
    // Checking that the activity is not finishing yet ties the finish awaited below to this last
    // Next.
    assertFalse(survey.isFinishing());
    survey.findViewById(R.id.surveyQuestionMultipleSelectNextButton).performClick();

    ApiStubRule.await(survey::isFinishing);
    JsonObject stored = api.stub.find("surveys", "s1");
    assertTrue(stored.get("answered").getAsBoolean());
    // Gson compares JsonArray elements in order, so the answers must arrive in question order.
    // Range and free-text answers are stored as string values, and choices as choice_ids arrays.
    assertEquals(new JsonParser().parse("[{\"question_id\":\"q1\",\"value\":\"4\"},"
        + "{\"question_id\":\"q2\",\"value\":\"More bike racks\"},{\"question_id\":\"q3\",\"choice_ids\":[\"c2\"]},"
        + "{\"question_id\":\"q4\",\"choice_ids\":[\"c4\",\"c6\"]}]"), stored.get("answers"));
  }

  private static String text(SurveyActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
