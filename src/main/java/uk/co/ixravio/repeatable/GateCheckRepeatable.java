/*
 * One repeatable yes / no / not-applicable question with a free-text comment. The constructor
 * fixes its title and the two post keys. getView inflates the row, shows the title and wires
 * listeners that keep answer and comments up to date. validate only requires that a choice has
 * been made. getPostdata sends the answer code and the comment under the keys the caller supplied.
 */
package uk.co.ixravio.repeatable;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.Postdata;
import uk.co.ixravio.widget.TextView;

public class GateCheckRepeatable extends FormItem {
    private static final long serialVersionUID = -171324878212483275L;

    /**
     * name is what getName returns, title is shown in tvTitle, and the two keys name the pairs
     * built in getPostdata.
     */
    public GateCheckRepeatable(String name, String title, String postdataAnswerKey,
                               String postdataCommentsKey) {
        this.name = name;
        this.title = title;
        this.postdataAnswerKey = postdataAnswerKey;
        this.postdataCommentsKey = postdataCommentsKey;
    }

    /* Answer values */
    private int answer = -1; // -1 no answer, 0 no, 1 yes, 2 n/a

    /**
     * Stays null until the comment field is edited, so the posted comment can be null.
     */
    private String comments = null;
    private String name, title;
    private String postdataAnswerKey, postdataCommentsKey;

    /**
     * Holds the most recently inflated view; each getView call replaces it.
     */
    private View view;

    @Override
    public String getName() {
        return name;
    }

    public View getView(Context context) {
        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.repeating_item_yes_no_na, null);

        ((TextView)view.findViewById(R.id.tvTitle)).setText(title);

        ((RadioGroup)view.findViewById(R.id.rgYesNoNA)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the three buttons (for example -1 when the group is cleared)
                // leaves answer at its previous value.
                switch (checkedId) {
                    case R.id.rbYes:
                        answer = 1;
                        break;
                    case R.id.rbNo:
                        answer = 0;
                        break;
                    case R.id.rbNA:
                        answer = 2;
                        break;
                }
            }
        });

        ((EditText)view.findViewById(R.id.etComments)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                comments = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        return view;
    }

    @Override
    public boolean validate() {
        // "No" (0) counts as valid just like yes or n/a; only -1, meaning never chosen, fails.
        return answer >= 0;
    }

    @Override
    public ArrayList<Postdata> getPostdata() {
        ArrayList<Postdata> list = new ArrayList<>();

        // The code is sent as text, so n/a posts "2" and an unanswered item posts "-1".
        list.add(new Postdata(postdataAnswerKey, answer + ""));
        list.add(new Postdata(postdataCommentsKey, comments));

        return list;
    }
}
