package com.skt.prod.together.group.smallgroup;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.SmallGroupManager;

/**
 * 그룹 이름 변경 다이얼로그.
 * <p>
 * 사용자가 소그룹의 이름을 변경할 수 있는 다이얼로그를 제공합니다.
 * </p>
 *
 * <h3>주요 기능:</h3>
 * <ul>
 *   <li>그룹 이름 입력 및 편집</li>
 *   <li>공백을 제외하고 세 글자 이상 입력 필요</li>
 *   <li>빈 입력 시 저장 버튼 비활성화</li>
 * </ul>
 *
 * <h3>사용 방법:</h3>
 * <pre>{@code
 * RenameGroupDialog dialog = new RenameGroupDialog(context);
 * dialog.fillName(currentGroup);  // 현재 이름 채우기
 * dialog.setTitleRes(R.string.grouping_rename_groupname_text);
 * dialog.addButtonByResId(R.string.cancel, null);
 * dialog.addButtonByResId(R.string.common_dialog_save, v -> {
 *     String newName = dialog.getName();
 *     // 새 이름 저장 처리
 * });
 * dialog.show();
 * }</pre>
 *
 * @see com.skt.prod.together.activity.view.AlertDialogHelper
 * @see com.skt.trtc.session.SmallGroupManager.SubGroup
 */
public class RenameGroupDialog extends AlertDialogHelper
{
    /**
     * 그룹 이름 입력 필드.
     */
    private EditText nameInput;

    /**
     * 입력 필드 지우기 버튼.
     */
    private ImageView clearButton;

    /**
     * 이름 입력 감지를 위한 TextWatcher.
     * <p>
     * 공백을 제외한 입력이 세 글자 이상일 때만 저장 버튼을 활성화합니다.
     * </p>
     */
    private final TextWatcher nameWatcher = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count)
        {
        }

        // Runs on every edit, including fillName's append and the clear button. Save is disabled
        // first and re-enabled only when the rule below holds.
        public void afterTextChanged(Editable s)
        {
            // 버튼들이 UI에 없는 경우를 필터링한다.
            if (buttonLayout == null || buttonLayout.getChildAt(2) == null)
            {
                // Child 2 of buttonLayout is treated as the save button, so the order of added
                // buttons matters. Before buttons exist, the save state is left unchanged.
                return;
            }

            // 기본적으로 저장 버튼을 비활성화한다.
            buttonLayout.getChildAt(2).setEnabled(false);

            // 사용자 입력이 세 글자 이상인 경우에만 저장하도록 한다.
            if (s != null)
            {
                String source = s.toString().trim();
                // Only outer whitespace is trimmed. "  ab " has length 2 and stays disabled, while
                // "a b" has length 3 and enables save.
                if (source != null && source.trim().length() > 2)
                {
                    buttonLayout.getChildAt(2).setEnabled(true);
                }
            }
        }
    };

    /**
     * RenameGroupDialog 생성자.
     *
     * @param context 다이얼로그를 표시할 컨텍스트
     */
    public RenameGroupDialog(Context context)
    {
        super(context);

        nameInput = (EditText) contentView.findViewById(R.id.et_group_name);
        nameInput.addTextChangedListener(nameWatcher);

        clearButton = (ImageView) contentView.findViewById(R.id.btn_groupn_name_clear);
        clearButton.setOnClickListener(new OnClickNoDuplicateListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                // Clearing fires nameWatcher, which disables save.
                nameInput.getText().clear();
            }
        });
    }

    /**
     * 레이아웃 리소스 ID를 반환한다.
     *
     * @return 이름 변경 다이얼로그 레이아웃 리소스 ID
     */
    @Override
    protected int getLayoutResId()
    {
        return R.layout.smallgroup_changename_dialog;
    }

    /**
     * 현재 그룹 이름으로 입력 필드를 채운다.
     *
     * @param group 이름을 가져올 그룹
     */
    public void fillName(SmallGroupManager.SubGroup group)
    {
        // Appends to whatever text is already there rather than replacing it.
        nameInput.getText().append(group.name);
    }

    /**
     * 입력된 그룹 이름을 반환한다.
     *
     * @return 사용자가 입력한 새 그룹 이름
     */
    public String getName()
    {
        // Returns the raw text without trimming.
        return nameInput.getText().toString();
    }
}
