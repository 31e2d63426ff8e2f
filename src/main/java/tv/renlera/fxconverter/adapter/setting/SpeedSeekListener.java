package tv.renlera.fxconverter.adapter.setting;

import android.widget.SeekBar;
import android.widget.TextView;

import tv.renlera.fxconverter.model.SettingConst;

/**
 * 재생 속도 조절을 위한 SeekBar의 이벤트 처리를 위한 클래스
 */
class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {

	// 기본 진행값
	final int baseProgress;
	// 재생 속도값 텍스트뷰 참조
	final TextView speedLabel;


	/**
	 * 생성자 메소드
	 *
	 * @param baseProgress 기본 진행값
	 * @param label        재생 속도값 텍스트뷰
	 */
	SpeedSeekListener(SettingListAdapter adapter, int baseProgress, TextView label) {
		this.baseProgress = baseProgress;
		this.speedLabel = label;
	}

	/**
	 * {@link SeekBar.OnSeekBarChangeListener#onProgressChanged(SeekBar, int, boolean)} 오버라이딩
	 *
	 * @param seekBar  재생 속도 조절을 위한 SeekBar 뷰
	 * @param progress 현재 진행값
	 * @param fromUser 사용자 액션에 의한 진행값 변경시 true, 코드에 의한 변경시 false
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		float calSpeed;

		//  진행값 유효성 판단 및 재생 속도값 계산
		if (progress == baseProgress) { // 기본값 판단
			calSpeed = SettingConst.PLAY_SPEED_NORMAL;
		} else if (progress == 0) {  // 최소값 판단
			calSpeed = SettingConst.PLAY_SPEED_MIN;
		} else if (progress == seekBar.getMax()) { // 최대값 판단
			calSpeed = SettingConst.PLAY_SPEED_MAX;
		} else { // 그 외 계산값

			if (progress < baseProgress) {
				// 기본값 미만인 경우에는 0.5 ~ 1.0 사이의 값으로 계산
				calSpeed = 1.0f - (0.5f / baseProgress) * (baseProgress - progress);
			} else {
				// 기본값 초과의 경우에는 1.0 ~ 3.0 사이의 값으로 계산
				calSpeed = 1.0f + (2.0f / baseProgress) * (progress - baseProgress);
			}
		}

		// 재생 속도값 반올림 및 텍스트뷰에 반영
		calSpeed = Math.round(calSpeed * 100.f) / 100.f;

		speedLabel.setText(calSpeed + "x");  // 재생 속도값 텍스트 뷰에 설정
		speedLabel.setTag(calSpeed);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
