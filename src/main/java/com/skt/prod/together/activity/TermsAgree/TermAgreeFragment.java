/*
 * Shows one checkbox row per service term from TermsManager and tracks each choice in that term's
 * agreeYn field. Rows whose changeFlag is 0 appear already agreed and locked; the other rows start
 * unchecked, with agreeYn reset to 0. Every row click records the choice and then updateButtons
 * recomputes the agree-all box and whether the confirm button is enabled. Confirm requires every
 * changed required term to be agreed and marks TermsManager authorized. It then either hands over
 * to TermAgreeActivityForRestart.next, requests a corporate token, or creates an account for a
 * phone cid, after which StartStateManager advances.
 */
package com.skt.prod.together.activity.TermsAgree;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.activity.BaseFragmentActivity;
import app.serviceinfo.detail.ServiceInfoDetailFragment;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.Profile.ProfileActivity;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.ProfileManager;
import com.skt.prod.together.service.TermsManager;
import com.skt.prod.together.service.TidInfoManager;
import com.skt.prod.together.service.api.ServiceTerms;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class TermAgreeFragment extends BaseFragment {
    private TextView termsTitleView;
    private FrameLayout bottomButton;
    private final List<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * Taken once when the fragment is constructed. Rows are built from these same ServiceTerms
     * objects, and each checkbox's tag points back to its element, so checkbox clicks change the
     * entries in this list.
     */
    private final List<ServiceTerms> terms = TermsManager.getInstance().getServiceTerms();
    private CheckBox agreeAllCheck;
    /**
     * Shared by every row checkbox: the new checked state is written to the tagged term first, so
     * updateButtons sees it.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v;
            onItemChecked(checkBox);
            updateButtons();
        }
    };

    /**
     * Forces a token for cid, then validates cid with ProfileManager. A valid cid advances
     * start-up, and an invalid one resets it with true. A failed token request re-enables the
     * confirm button so the user can retry.
     */
    private void createAccount(final String cid) {
        AccessTokenManager.getInstance().requestForcedAccessToken(cid, new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean success, String resultCid, int statusCode, int code) {
                if (success) {
                    ProfileManager.getInstance().checkCid(cid, new ProfileManager.CidValidCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                TrtcLog.debug("TermAgreeFragment", "success changeCID after createAccount ");
                                StartStateManager.getInstance().advance(getActivity());
                            } else {
                                TrtcLog.error("TermAgreeFragment", "fail changeCID after createAccount ");
                                StartStateManager.getInstance().reset(true);
                            }
                        }
                    });
                } else {
                    bottomButton.setEnabled(true);
                    AndroidUtils.showShortToastRes(getActivity(), R.string.common_error);
                }
            }
        });
    }

    private void onItemChecked(CheckBox checkBox) {
        // createItemViewWithListener sets this tag, so every row checkbox carries its
        // ServiceTerms.
        ServiceTerms term = (ServiceTerms) checkBox.getTag();
        if (checkBox.isChecked()) {
            TrtcLog.debug("TermAgreeFragment", "onClick " + term.title + " YES");
            term.agreeYn = 1;
        } else {
            TrtcLog.debug("TermAgreeFragment", "onClick " + term.title + " NO");
            term.agreeYn = 0;
        }
    }

    private LinearLayout createItemView(ServiceTerms data) {
        return createItemViewWithListener(data, null);
    }

    /**
     * The optional listener goes only on the title text; the checkbox always gets
     * itemClickListener. Required terms get the mandatory label plus a coloured asterisk, and
     * other terms get the optional label.
     */
    private LinearLayout createItemViewWithListener(ServiceTerms data, View.OnClickListener onClickListener) {
        LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.term_agree_item_layout, null);
        itemLayout.setPadding(0, 0, 0, AndroidUtils.dpToPx(getContext(), 23.0F));

        TextView itemTextView = (TextView) itemLayout.findViewById(R.id.textViewTermsAgreeItem);
        if (onClickListener != null) {
            itemTextView.setOnClickListener(onClickListener);
        }
        String itemString = "<u>" + data.title + "</u>";
        if (TermsManager.isRequiredTerm(data.serviceTermsType)) {
            itemString += getString(R.string.terms_mandatory);
            itemString += "<font color=\"#618efa\">*</font>";
        } else {
            itemString += getString(R.string.terms_optional);
        }

        itemTextView.setText(Html.fromHtml(itemString));

        CheckBox checkBox = (CheckBox) itemLayout.findViewById(R.id.checkBoxTermsAgreeItem);
        // Every row is inflated from the same layout, so each checkbox is given a fresh id instead
        // of sharing one.
        checkBox.setId(View.generateViewId());
        checkBox.setOnClickListener(itemClickListener);

        // changeFlag 0 marks a term that needs no new agreement: it is greyed, checked and
        // disabled, and its agreeYn is left as received. Every other term is reset to 0 so it has
        // to be ticked again.
        if (data.changeFlag == 0) {
            itemTextView.setTextColor(Color.parseColor("#dddddd"));
            checkBox.setEnabled(false);
            checkBox.setChecked(true);
        } else {
            checkBox.setEnabled(true);
            data.agreeYn = 0;
            checkBox.setChecked(false);
        }
        checkBox.setTag(data);

        // This list is what the agree-all box drives; initView clears it before building rows.
        checkBoxes.add(checkBox);

        return itemLayout;
    }

    /**
     * Only changed (changeFlag != 0) required terms count, and the method fails at the first one
     * whose agreeYn is not 1. Example: A required and changed with 1, B optional and changed with
     * 0, C required and unchanged with 0 gives true.
     */
    private boolean isAllMandatoryAgreed() {
        for (ServiceTerms data : terms) {
            if( data.changeFlag != 0) {
                if (TermsManager.isRequiredTerm(data.serviceTermsType)) {
                    TrtcLog.debug("TermAgreeFragment", "isAggreed [" + data.title + "]은 필수 약관 입니다.");
                    if (data.agreeYn == 1) {
                        TrtcLog.debug("TermAgreeFragment", "isAggreed [" + data.title + "]은 동의 하였습니다. " + data.agreeYn);
                    } else {
                        TrtcLog.debug("TermAgreeFragment", "isAggreed [" + data.title + "]은 미동의 하였습니다. " + data.agreeYn);
                        return false;
                    }
                } else {
                    TrtcLog.debug("TermAgreeFragment", "isAggreed [" + data.title + "]은 선택 약관 입니다. 체크 통과 합니다.");
                }
            } else {
                TrtcLog.debug("TermAgreeFragment", "isAggreed [" + data.title + "]은 이미 동의한 약관 입니다.  체크 통과 합니다.");
            }
        }
        return true;
    }

    /**
     * Checks every term, unchanged and optional ones included, and fails only on agreeYn == 0. Any
     * other value counts as agreed.
     */
    private boolean isAllChecked() {
        for (ServiceTerms data : terms) {
            if (data.agreeYn == 0) {
                TrtcLog.debug("TermAgreeFragment", "isCheckedAll [" + data.title + "]을 미동의 하였습니다.");
                return false;
            } else {
                TrtcLog.debug("TermAgreeFragment", "isCheckedAll [" + data.title + "]을 동의 하였습니다.");
            }
        }
        return true;
    }

    /**
     * Three states: everything agreed ticks agree-all and enables the button; only the required
     * terms agreed clears agree-all but keeps the button enabled; otherwise both are off.
     */
    private void updateButtons() {
        if (isAllChecked()) {
            agreeAllCheck.setChecked(true);
            bottomButton.setEnabled(true);
        } else if (isAllMandatoryAgreed()) {
            agreeAllCheck.setChecked(false);
            bottomButton.setEnabled(true);
        } else {
            agreeAllCheck.setChecked(false);
            bottomButton.setEnabled(false);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Recomputes on every resume, so the state is current again after returning from a term's
        // detail page.
        updateButtons();
    }

    @Override
    public void onInitView() {
    }

    @Override
    protected void initView() {
        super.initView();

        LinearLayout scrollView = (LinearLayout) rootView.findViewById(R.id.ll_content);

        agreeAllCheck = (CheckBox) rootView.findViewById(R.id.check_btn_agreeAll);
        agreeAllCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the agree-all state to every row checkbox, disabled ones included, and
                // writes each into its term. Here the button follows the box directly instead of
                // going through updateButtons.
                boolean agreeAllChecked = agreeAllCheck.isChecked();
                for (CheckBox checkBox : checkBoxes) {
                    checkBox.setChecked(agreeAllChecked);
                    onItemChecked(checkBox);
                }
                bottomButton.setEnabled(agreeAllChecked);
            }
        });

        // Drops checkboxes from any earlier view so agree-all drives only the rows built below.
        checkBoxes.clear();
        for (int i = 0; i < terms.size(); i++) {
            final ServiceTerms term = terms.get(i);
            LinearLayout itemView;

            String termsUrl = term.termsUrl;
            // Only terms with a non-empty termsUrl get a tappable title; the detail page loads
            // termsUrl with termsFileName appended.
            if (termsUrl != null && !termsUrl.isEmpty()) {
                itemView = createItemViewWithListener(term, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServiceInfoDetailFragment fragment = new ServiceInfoDetailFragment();
                        fragment.setTitleAndUrl(term.title, term.termsUrl + term.termsFileName);
                        BaseFragmentActivity.addStatic(getActivity(), fragment);
                    }
                });
            } else {
                itemView = createItemView(term);
            }
            scrollView.addView(itemView);
        }

        TextView textViewLoginBottomButton = (TextView)rootView.findViewById(R.id.textViewLoginBottomButton);
        textViewLoginBottomButton.setText(R.string.terms_do_agree);

        bottomButton = (FrameLayout) rootView.findViewById(R.id.layoutLoginBottomButton);
        bottomButton.setOnClickListener(new OnClickNoDuplicateListener(500L) {
            @Override
            public void onSingleClick(View v) {
                if (bottomButton.isEnabled()) {
                    // Disabled at once so another tap cannot start a second request. The paths
                    // that allow a retry enable it again: failed agreement below, and a failed
                    // token request in createAccount.
                    bottomButton.setEnabled(false);
                    if (isAllMandatoryAgreed()) {
                        TermsManager.getInstance().setAuthorized(true);

                        // On the re-agreement screen the activity itself completes the flow
                        // through next().
                        if(getActivity() instanceof TermAgreeActivityForRestart) {
                            ((TermAgreeActivityForRestart) getActivity()).next();
                        } else {
                            if (ZalviTiaClientManager.getInstance().isCorporate()) {
                                processCreateAccountForCorporate();
                            } else {
                                if (AndroidUtils.isPhone()) {
                                    String cid = ZalviTiaClientManager.getInstance().getClientName();
                                    // A blank client name falls back to TidInfoManager's cid. With
                                    // no cid at all, the user goes to ProfileActivity and this
                                    // activity finishes.
                                    if (cid == null || cid.trim().isEmpty()) {
                                        cid = TidInfoManager.getInstance().getCid();
                                    }

                                    if (cid != null && cid.length() > 0) {
                                        TrtcLog.debug("TermAgreeFragment", "TermAgreeActivity next. createAccount directly. cid: " + cid);
                                        createAccount(cid);
                                    } else {
                                        ProfileActivity.launch(getActivity());
                                        getActivity().finish();
                                    }
                                } else {
                                    // A non-phone device ends here in a failed assertion.
                                    TrtcLog.debug("TermAgreeFragment", "TermAgreeActivity tablet ignore check cid.");
                                    CommonUtils.assertCondition(false);
                                }
                            }
                        }
                    } else {
                        bottomButton.setEnabled(true);
                        AndroidUtils.showShortToastRes(getActivity(), R.string.common_error);
                    }
                }
            }

            // Requests a forced token with a null cid. Success advances start-up. Failure shows
            // the status and result codes, only while the fragment is still added because
            // getString needs it attached, and then resets with false.
            private void processCreateAccountForCorporate() {
                AccessTokenManager.getInstance().requestForcedAccessToken(null, new AccessTokenManager.TokenListener() {
                    @Override
                    public void onResult(boolean success, String cid, int statusCode, int code) {
                        if (success) {
                            TrtcLog.debug("TermAgreeFragment", "processCreateAccountForCorporate success");
                            StartStateManager.getInstance().advance(getActivity());
                        } else {
                            if (isAdded()) {
                                AndroidUtils.showShortToast(getActivity(), getString(R.string.common_error) + ", code: " + statusCode + ", retCode: " + code);
                            }
                            StartStateManager.getInstance().reset(false);
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onRightClick(View v) {
    }

    @Override
    public void initViews() {
    }

    @Override
    public void onClick2(View v) {
        notifyActivity();
    }

    @Override
    public void setupListeners() {
        // Hides the back control, matching the activity, which ignores back on this first page.
        setBackVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.term_agree, container, false);
        setContentViewView(view);

        // The re-agreement screen replaces the title text and reveals the sub-title header.
        if(getActivity() instanceof TermAgreeActivityForRestart) {
            termsTitleView = (TextView) findViewById(R.id.terms_agree_title1_id);
            TrtcLog.debug("TermAgreeFragment", "mTitle1TextView " + termsTitleView);
            if (termsTitleView != null) {
                termsTitleView.setText(R.string.terms_agree_title_reagree);
            }
            View agreeHeaderView = findViewById(R.id.terms_agree_sub_title_id);
            agreeHeaderView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }
}
