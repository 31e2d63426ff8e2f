package tv.renlera.fxconverter.adapter.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.ad.ItemClickListener;

/**
 * 설정 카테고리 목록을 표시하고 클릭 이벤트를 처리하기 위한 어댑터 클래스
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder> {
    private String[] titles;
    private ItemClickListener<String> listener;


    /**
     * 생성자 메소드
     *
     * @param titles   설정 카테고리 목록
     * @param listener 클릭 이벤트 리스너
     */
    public SettingAdapter(String[] titles, ItemClickListener<String> listener) {
        this.titles = titles;
        this.listener = listener;
    }

    /**
     * 설정 카테고리 개수 반환
     *
     * @return 설정 카테고리 개수
     */
    @Override
    public int getItemCount() {
        return this.titles.length;
    }

    /**
     * {@link RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)} 오버라이딩
     *
     * @param holder   {@link ViewHolder}
     * @param position 현재 위치값
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String title = this.titles[position];
        final Context context = holder.itemView.getContext();

        // 카테고리명 및 설명, 아이콘 이미지 설정
        holder.tvTitle.setText(title);
        holder.tvSubtitle.setText("desc");

        if (title.equalsIgnoreCase(context.getString(R.string.setting_group_convert))) {
            holder.tvSubtitle.setText(context.getString(R.string.setting_group_convert_desc));
            holder.ivIcon.setImageResource(R.drawable.ic_setting_conv);

        } else if (title.equalsIgnoreCase(context.getString(R.string.setting_group_iap))) {
            holder.tvSubtitle.setText(context.getString(R.string.setting_group_iap_desc));
            holder.ivIcon.setImageResource(R.drawable.ic_setting_gift);

        } else if (title.equalsIgnoreCase(context.getString(R.string.setting_group_normal))) {
            holder.tvSubtitle.setText(context.getString(R.string.setting_group_normal_desc));
            holder.ivIcon.setImageResource(R.drawable.ic_setting_info);

        } else if (title.equalsIgnoreCase(context.getString(R.string.setting_group_dev))) {
            holder.tvSubtitle.setText(context.getString(R.string.setting_group_dev_desc));
            holder.ivIcon.setImageResource(R.drawable.ic_setting_dev);
        }

    }

    /**
     * {@link RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)} 오버라이딩
     *
     * @param parent   부모 {@link ViewGroup} 객체
     * @param viewType 뷰 타입 값
     * @return 생성된 {@link ViewHolder} 객체
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_row, parent, false));
    }


    /**
     * 아이콘, 제목 및 설명을 표시하는 ViewHolder
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.iv_icon)
        ImageView ivIcon;

        @BindView(R.id.tv_title)
        TextView tvTitle;

        @BindView(R.id.tv_subtitle)
        TextView tvSubtitle;

        /**
         * 생성자 메소드
         *
         * @param view View 클래스의 인스턴스 객체
         */
        ViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);

            // 아이템 클릭 이벤트 설정
            view.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos >= 0 && pos < titles.length) { // 유효값 판단
                    listener.onItemClick(v, null, titles[pos]); // 클릭 설정값과 함께 클릭 이벤트 리스너 호출
                }
            });
        }
    }
}
