package tv.renlera.fxconverter.adapter.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.adapter.FileChooserAdapter;
import tv.renlera.fxconverter.adapter.holder.AbsSettingDetailViewHolder;
import tv.renlera.fxconverter.adapter.holder.SettingCheckViewHolder;
import tv.renlera.fxconverter.adapter.holder.SettingInfoViewHolder;
import tv.renlera.fxconverter.adapter.holder.SettingTextViewHolder;
import tv.renlera.fxconverter.adapter.holder.SettingVersionViewHolder;
import tv.renlera.fxconverter.database.VideoMetadataStore;
import tv.renlera.fxconverter.fragment.dialog.ReviewDialogFragment;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.manager.SettingsManager;
import tv.renlera.fxconverter.model.SettingConst;
import tv.renlera.fxconverter.model.SettingModel;
import tv.renlera.fxconverter.scan.source.CodecScanSource;
import tv.renlera.fxconverter.util.FileHelper;
import tv.renlera.fxconverter.util.ThumbnailCache;
import tv.renlera.fxconverter.util.VersionNumber;

/**
 * 그룹별 설정 정보를 표시하기 위한 어댑터 클래스
 */
public class SettingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private FragmentActivity activity;

	// 설정 모델 객체 목록
	private List<SettingModel> settings;

	// 처리 중임을 표시하기 위한 프로그레스 다이얼로그
	private ProgressDialog progressDialog;


	/**
	 * 생성자
	 *
	 * @param group 설정 그룹 분류값
	 */
	public SettingListAdapter(FragmentActivity activity, String group) {
		this.activity = activity;
		this.settings = SettingsManager.getInstance().loadSettings(group);
	}

	/**
	 * 설정값 목록의 개수 반환
	 *
	 * @return 설정값 목록 개수
	 */
	@Override
	public int getItemCount() {
		return settings.size();
	}

	/**
	 * 전달된 위치값에 해당하는 설정값 항목의 종류를 반환
	 *
	 * @param position 항목 위치값
	 * @return 설정값 종류
	 */
	@Override
	public int getItemViewType(int position) {
		return settings.get(position).viewType.ordinal();
	}

	/**
	 * {@link RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)} 오버라이딩
	 *
	 * @param holder   {@link RecyclerView.ViewHolder}
	 * @param position 현재 위치값
	 */
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final SettingModel setting = settings.get(position);  // 현재 위치의 설정값 모델 참조

		final int itemViewType = getItemViewType(position);
		final Context context = holder.itemView.getContext();

		// 설정값 모델별 항목 구성 설정
		if (itemViewType == SettingConst.ViewType.VERSION.ordinal()) { // 버전 관련 설정 항목 처리
			SettingVersionViewHolder version = (SettingVersionViewHolder) holder;
			version.tvCurrent.setText(context.getString(R.string.version_prefix, MyApplication.getInstance().getVersionName()));
			version.btnUpdate.setOnClickListener((view) -> MyApplication.getInstance().openMarket());

			VersionNumber current = new VersionNumber(MyApplication.getInstance().getVersionName());
			VersionNumber latest = new VersionNumber(SettingsManager.getInstance().getString(setting.name));

			// 최신 버전이 현재 버전보다 높으면 업데이트 버튼 표시
			if (latest.compareTo(current) > 0) {
				version.tvNew.setText(R.string.setting_version_not_latest);
				version.btnUpdate.setVisibility(View.VISIBLE);
			} else {
				version.tvNew.setText(R.string.setting_version_latest);
				version.btnUpdate.setVisibility(View.GONE);
			}

		} else {
			// 공통 항목은 AbsSettingDetailViewHolder로 형변환후 처리
			AbsSettingDetailViewHolder detail = (AbsSettingDetailViewHolder) holder;
			detail.tvTitle.setText(setting.name); // 설정명 설정

			// 설명 표시
			if (setting.desc != null && setting.desc.length() > 0) {
				detail.tvSub.setText(setting.desc);
				detail.tvSub.setVisibility(View.VISIBLE);
			} else {
				detail.tvSub.setVisibility(View.GONE);
			}

			if (itemViewType == SettingConst.ViewType.CHECK.ordinal()) { // 체크 형식의 설정 항목 처리
				SettingCheckViewHolder view = (SettingCheckViewHolder) holder;

				// 체크 상태 설정 (재사용된 행의 이전 리스너가 다른 설정에 쓰지 않도록 먼저 해제)
				view.checkBox.setOnCheckedChangeListener(null);
				view.checkBox.setChecked(SettingsManager.getInstance().getBoolean(setting.name));
				view.checkBox.setOnCheckedChangeListener((button, checked) -> {
					SettingsManager.getInstance().set(setting.name, checked);
				});

			} else if (itemViewType == SettingConst.ViewType.SELECT.ordinal()) { // 선택 형식의 설정 항목 처리
				// 설정값 결과 표시
				final String value = SettingsManager.getInstance().getString(setting.name);
				detail.tvValue.setText(SettingsManager.getInstance().getDisplayName(value));
				holder.itemView.setOnClickListener((view) -> {
					// 선택 항목을 표시하기 위한 목록 작성
					List<Pair<String, String>> options = SettingsManager.getInstance().getOptions(setting.name);
					String[] labels = new String[options.size()];
					int checked = 0;
					for (int i = 0; i < options.size(); ++i) {
						labels[i] = options.get(i).second;
						if (options.get(i).first.equalsIgnoreCase(value)) {
							checked = i;
						}
					}

					// 라디오버튼 스타일로 알럿 다이얼로그 표시
					new AlertDialog.Builder(context)
							.setSingleChoiceItems(labels, checked, (dialog, which) -> {
								dialog.cancel();
								dialog.dismiss();
								SettingsManager.getInstance().set(setting.name, options.get(which).first);
								notifyItemChanged(position);
							}).show();
				});

			} else {
				// 재사용된 행에 남은 이전 항목의 값과 클릭 리스너 해제
				detail.tvValue.setText(null);
				holder.itemView.setOnClickListener(null);
				if (setting.name.equalsIgnoreCase(context.getString(R.string.setting_codec_select))) { // 코덱 파일 선택 항목 처리
					// 설정값 설정
					boolean isUseExternal = SettingsManager.getInstance().getBoolean(setting.name);  // 현재의 설정값 반환
					detail.tvValue.setText(isUseExternal ? R.string.setting_enum_codec_enable
							: R.string.setting_enum_codec_disable);

					// 코덱 파일 선택 설정창 호출 관련 이벤트 처리
					holder.itemView.setOnClickListener((view) -> {
						showCodecFilePicker(context);
					});
				} else if (setting.name.equalsIgnoreCase(context.getString(R.string.setting_codec_guide))) { // 코덱 사용법 가이드 항목 처리
					holder.itemView.setOnClickListener((view) -> { // 관련 브라우저 열기 이벤트 처리
						String url = "http://vendor.example/forum/topic/2/%EC%99%B8%EB%B6%80-%EC%BD%94%EB%8D%B1-%EC%9D%B4%EC%9A%A9%EC%97%90-%EA%B4%80%ED%95%9C-%EC%95%88%EB%82%B4";
						MyApplication.getInstance().openBrowser(url);
					});
				} else if (setting.name.equalsIgnoreCase(context.getString(R.string.setting_secret_password))) { // 동영상 비밀번호 설정 항목은 별도 처리 없음

				} else if (setting.name.equalsIgnoreCase(context.getString(R.string.setting_del_history_thumb))) { // 기록 삭제 항목 처리
					holder.itemView.setOnClickListener((view) -> { // 삭제 전 확인 절차 수행
						// 확인창 및 기록 삭제 처리
						new AlertDialog.Builder(context)
								.setMessage(R.string.del_history_msg)
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.ok, (dialog, which) -> {
									// Progress Dialog를 생성하여 진행 중임을 표시
									progressDialog = new ProgressDialog(context);
									progressDialog.setMessage(context.getString(R.string.del_history_progress_msg));
									progressDialog.setCancelable(false);
									progressDialog.show();

									// 기록 삭제 후 Progress Dialog 해제
									ThumbnailCache.getInstance().clearCache((isSuccess) -> {
										progressDialog.hide();
										progressDialog.dismiss();
										progressDialog = null;

										VideoMetadataStore.resetPlayedState();

										MyApplication.getInstance().showToast(context.getString(R.string.del_history_complete_msg));
									});
								}).show();
					});
				} else if (setting.name.equalsIgnoreCase(context.getString(R.string.setting_reset_value))) { // 설정값 초기화 항목 처리
					holder.itemView.setOnClickListener((view) -> { // 초기화 전  확인 절차 수행
						// 초기화 전 확인창 표시 및 초기화 처리
						new AlertDialog.Builder(context)
								.setMessage(R.string.del_reset_setting)
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.ok, (dialog, which) -> {
									// 설정값 초기화
									SettingsManager.getInstance().reset();

									// 앱 재시작 알림
									new AlertDialog.Builder(context)
											.setMessage(R.string.reset_restart_msg)
											.setCancelable(false)
											.setPositiveButton(R.string.ok, (dialog1, which1) -> MyApplication.getInstance().restartApp()).show();
								}).show();
					});
				} else if (setting.name.equalsIgnoreCase(context.getString(R.string.setting_license))) { // 오픈소스 라이센스 항목 처리
					holder.itemView.setOnClickListener((view) -> { // 관련 브라우저 열기 처리
						String url = "http://vendor.example/licenses?body_only=true";
						MyApplication.getInstance().openBrowser(url);
					});

				} else if (setting.name.equalsIgnoreCase(context.getString(R.string.setting_homepage))) { // 공식 홈페이지 항목 처리
					holder.itemView.setOnClickListener((view) -> MyApplication.getInstance().openBrowser("http://vendor.example"));

				} else if (setting.name.equalsIgnoreCase(context.getString(R.string.rating))) { // 평점 평가 항목 처리
					holder.itemView.setOnClickListener((view) -> (new ReviewDialogFragment()).showForActivity(activity));

				} else if (setting.name.equalsIgnoreCase(context.getString(R.string.setting_speed))) { // 동영상 재생 속도 설정 항목 처리
					// 설정값 설정
					detail.tvValue.setText(SettingsManager.getInstance().getFloat(setting.name) + "x");

					holder.itemView.setOnClickListener((view) -> {
						final float currentValue = SettingsManager.getInstance().getFloat(setting.name);

						// SeekBar가 포함된 레이아웃 생성
						View layoutView = LayoutInflater.from(view.getContext()).inflate(R.layout.layout_setting_speed, null);

						TextView valueView = layoutView.findViewById(R.id.tv_speed);
						valueView.setText(currentValue + "x");

						// SeekBar가 설정될 때 진행값을 계산하여 설정
						SeekBar speedSeek = layoutView.findViewById(R.id.sb_seek);
						int baseProgress = speedSeek.getMax() / 2;
						if (currentValue == 1.0f) {
							speedSeek.setProgress(baseProgress);
						} else if (currentValue == 0.5f) {
							speedSeek.setProgress(0);
						} else if (currentValue == 3.0f) {
							speedSeek.setProgress(speedSeek.getMax());
						} else {
							if (currentValue < 1.0f) {
								// 속도가 1.0 미만인 경우에는 baseProgress를 기준으로 진행값 계산하여 설정
								speedSeek.setProgress((int) (baseProgress - (baseProgress / 0.5f) * (1.0f - currentValue)));
							} else {
								// 속도가 1.0 초과인 경우에는 baseProgress를 기준으로 진행값 계산하여 설정
								speedSeek.setProgress((int) (baseProgress + (baseProgress / 2.0f) * (currentValue - 1.0f)));
							}
						}

						speedSeek.setOnSeekBarChangeListener(new SpeedSeekListener(this, baseProgress, valueView));

						// 느리게, 빠르게, 기본 버튼 클릭 설정
						layoutView.findViewById(R.id.tv_slow).setOnClickListener(view1 -> speedSeek.setProgress(0));
						layoutView.findViewById(R.id.tv_fast).setOnClickListener(view1 -> speedSeek.setProgress(speedSeek.getMax()));
						layoutView.findViewById(R.id.tv_default).setOnClickListener(view1 -> speedSeek.setProgress(speedSeek.getMax() / 2));

						new AlertDialog.Builder(context)
								.setTitle(R.string.setting_speed)
								.setView(layoutView)
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.ok, (dialog, which) -> {
									if (valueView.getTag() != null) {
										float newValue = (float) valueView.getTag();
										detail.tvValue.setText(newValue + "x");
										SettingsManager.getInstance().set(setting.name, newValue);
									}
								}).show();
					});
				} else if (setting.name.equalsIgnoreCase(context.getString(R.string.setting_subtitle_align))) { // 자막 정렬방향 설정 항목 처리
					holder.itemView.setOnClickListener((view) -> {
						// 자막 정렬 선택을 위한 레이아웃 설정
						View layoutView = LayoutInflater.from(view.getContext()).inflate(R.layout.layout_setting_subtitle_align, null);
						final TextView leftBtn = layoutView.findViewById(R.id.tv_left);
						leftBtn.setSelected(false);
						final TextView centerBtn = layoutView.findViewById(R.id.tv_center);
						centerBtn.setSelected(false);
						final TextView rightBtn = layoutView.findViewById(R.id.tv_right);
						rightBtn.setSelected(false);

						// 현재 설정값 설정
						int align = SettingsManager.getInstance().getInt(setting.name);
						if (align == 0) {
							leftBtn.setSelected(true);
						} else if (align == 1) {
							centerBtn.setSelected(true);
						} else {
							rightBtn.setSelected(true);
						}

						// 정렬값 선택 버튼의 클릭 이벤트 설정
						View.OnClickListener listener = v -> {
							leftBtn.setSelected(false);
							centerBtn.setSelected(false);
							rightBtn.setSelected(false);

							v.setSelected(true);
						};

						leftBtn.setOnClickListener(listener);
						centerBtn.setOnClickListener(listener);
						rightBtn.setOnClickListener(listener);

						// 대화창 표시 및 정렬값 변경 처리
						new AlertDialog.Builder(context)
								.setTitle(R.string.setting_subtitle_align)
								.setView(layoutView)
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.ok, (dialog, which) -> {
									int value = leftBtn.isSelected() ? 0 : centerBtn.isSelected() ? 1 : 2;
									SettingsManager.getInstance().set(setting.name, value);
								})
								.show();
					});
				}
			}
		}
	}

	/**
	 * {@link RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)} 오버라이딩
	 *
	 * @param parent   뷰가 추가될 {@link ViewGroup} 객체
	 * @param viewType ViewType 구분 값
	 * @return {@link RecyclerView.ViewHolder} 객체
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == SettingConst.ViewType.CHECK.ordinal()) {
			return new SettingCheckViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_check_row, parent, false));
		} else if (viewType == SettingConst.ViewType.SELECT.ordinal()) {
			return new SettingInfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_select_row, parent, false));
		} else if (viewType == SettingConst.ViewType.NORMAL.ordinal()) {
			return new SettingTextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_normal_row, parent, false));
		} else if (viewType == SettingConst.ViewType.VERSION.ordinal()) {
			return new SettingVersionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_version_row, parent, false));
		}
		return null;
	}

	/**
	 * 코덱 파일 선택 설정창 표시
	 */
	private void showCodecFilePicker(final Context context) {
		// 코덱 파일 선택창 리스트 작성
		RecyclerView fileList = new RecyclerView(context);
		fileList.setLayoutManager(new LinearLayoutManager(context));
		fileList.setItemAnimator(null);  // 애니메이션 설정 끄기

		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		FileChooserAdapter adapter;
		if (dir != null && dir.isDirectory() && dir.exists()) {
			adapter = new FileChooserAdapter(dir, Arrays.asList("so", "zip"));
		} else {
			adapter = new FileChooserAdapter(Environment.getExternalStorageDirectory(), Arrays.asList("so", "zip"));
		}
		fileList.setAdapter(adapter);

		final FileChooserAdapter finalAdapter = adapter;

		new AlertDialog.Builder(context).
				setView(fileList).
				setTitle(R.string.setting_codec_select).
				setPositiveButton(R.string.ok, (dialog, which) -> {
					if (finalAdapter.getSelectedPath() != null && finalAdapter.getSelectedPath().length() >= 1) {
						installCodecFile(context, finalAdapter.getSelectedPath());
					} else {
						MyApplication.getInstance().showToast(context.getString(R.string.explorer_popup_err_msg));
					}
				}).
				setNegativeButton(R.string.cancel, null).
				setNeutralButton(R.string.auto_codec_search, (dialog, which) -> scanCodecs(context)).
				show();
	}

	/**
	 * 전달된 코덱 파일을 설치
	 *
	 * @param context 컨텍스트 객체 참조
	 * @param path    코덱 파일 경로
	 */
	private void installCodecFile(Context context, String path) {
		boolean result;
		// 파일 확장자에 따라 압축 파일 또는 단일 라이브러리 파일로 처리
		if (path.toLowerCase().endsWith("zip")) {
			result = FileHelper.extractLibraries(path);
		} else {
			result = FileHelper.copyFfmpegLibrary(path);
		}

		if (result) { // 설치 완료시 설정값 변경
			SettingsManager.getInstance().set(context.getString(R.string.setting_codec_select), true);

			// 재시작 알림 표시
			new AlertDialog.Builder(context)
					.setMessage(R.string.external_codec_msg)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, (dialog, which) -> MyApplication.getInstance().restartApp())
					.show();
		} else { // 실패시 관련 메세지 표시
			MyApplication.getInstance().showToast(context.getString(R.string.codec_invalid_msg));
		}
	}

	/**
	 * 기기 내에 저장된 코덱 파일을 검색
	 *
	 * @param context 컨텍스트 객체 참조
	 */
	private void scanCodecs(final Context context) {
		// 스캔 전에 경고창 표시
		new AlertDialog.Builder(context)
				.setMessage(R.string.setting_enum_codec_popup_msg)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.scan, (d, which) -> {
					// 백그라운드에서 코덱 검색 후 결과에 따라
					// 설정값 변경 및 재시작 알림 표시
					Subscription subscription = Observable.create(new CodecScanSource())
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe((result -> {
								progressDialog.hide();
								progressDialog.dismiss();
								progressDialog = null;

								if (result) {
									// 설정값 변경
									SettingsManager.getInstance().set(context.getString(R.string.setting_codec_select), true);

									// 재시작 알림
									new AlertDialog.Builder(context)
											.setMessage(R.string.external_codec_msg)
											.setCancelable(false)
											.setPositiveButton(R.string.ok, (dialog, which1) -> MyApplication.getInstance().restartApp())
											.show();

								} else {
									MyApplication.getInstance().showToast(context.getString(R.string.codec_invalid_msg));
								}
							}), throwable -> {
								progressDialog.hide();
								progressDialog.dismiss();
								progressDialog = null;

								MyApplication.getInstance().showToast(context.getString(R.string.codec_invalid_msg));
								Logger.logException(throwable);
							});

					// 스캔 작업 진행을 표시하기 위해 Progress Dialog 설정
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(context.getString(R.string.scan_codec_progress_msg));
					progressDialog.setOnCancelListener(dialog -> subscription.unsubscribe());
					progressDialog.show();
				}).show();
	}
}
