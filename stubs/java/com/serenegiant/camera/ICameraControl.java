/*
 * Stand-in for the camera library's camera-control interface (ICameraControl), written from its
 * callers: UVCConst's control table (through ICameraCtrlFunc) reads and writes each UVC camera
 * terminal / processing unit control through it, and UVCSensor implements it. Per control X:
 * getX() the current value, getXDef() the default, setX(v) sets it, resetX() sets the default
 * (both return what the camera reports), getXInfo() the range; getSupportedCtrl/getSupportedProc
 * are the bit masks of supported camera terminal and processing unit controls.
 */
package com.serenegiant.camera;

public interface ICameraControl {
	boolean getAnalogVideoLockState();
	boolean getAnalogVideoLockStateDef();
	boolean setAnalogVideoLockState(boolean state);
	boolean resetAnalogVideoLockState();
	FuncMaxMinDef getAnalogVideoLockStateInfo();

	int getAnalogVideoStandard();
	int getAnalogVideoStandardDef();
	int setAnalogVideoStandard(int value);
	int resetAnalogVideoStandard();
	FuncMaxMinDef getAnalogVideoStandardInfo();

	boolean getAutoContrast();
	boolean getAutoContrastDef();
	boolean setAutoContrast(boolean state);
	boolean resetAutoContrast();
	FuncMaxMinDef getAutoContrastInfo();

	boolean getAutoFocus();
	boolean getAutoFocusDef();
	boolean setAutoFocus(boolean state);
	boolean resetAutoFocus();
	FuncMaxMinDef getAutoFocusInfo();

	boolean getAutoHue();
	boolean getAutoHueDef();
	boolean setAutoHue(boolean state);
	boolean resetAutoHue();
	FuncMaxMinDef getAutoHueInfo();

	boolean getAutoWhiteBlance();
	boolean getAutoWhiteBlanceDef();
	boolean setAutoWhiteBlance(boolean state);
	boolean resetAutoWhiteBlance();
	FuncMaxMinDef getAutoWhiteBlanceInfo();

	boolean getAutoWhiteBlanceCompo();
	boolean getAutoWhiteBlanceCompoDef();
	boolean setAutoWhiteBlanceCompo(boolean state);
	boolean resetAutoWhiteBlanceCompo();
	FuncMaxMinDef getAutoWhiteBlanceCompoInfo();

	int getBacklightComp();
	int getBacklightCompDef();
	int setBacklightComp(int value);
	int resetBacklightComp();
	FuncMaxMinDef getBacklightCompInfo();

	int getBrightness();
	int getBrightnessDef();
	int setBrightness(int value);
	int resetBrightness();
	FuncMaxMinDef getBrightnessInfo();

	int getContrast();
	int getContrastDef();
	int setContrast(int value);
	int resetContrast();
	FuncMaxMinDef getContrastInfo();

	int getDigitalMultiplier();
	int getDigitalMultiplierDef();
	int setDigitalMultiplier(int value);
	int resetDigitalMultiplier();
	FuncMaxMinDef getDigitalMultiplierInfo();

	int getDigitalMultiplierLimit();
	int getDigitalMultiplierLimitDef();
	int setDigitalMultiplierLimit(int value);
	int resetDigitalMultiplierLimit();
	FuncMaxMinDef getDigitalMultiplierLimitInfo();

	int getExposure();
	int getExposureDef();
	int setExposure(int value);
	int resetExposure();
	FuncMaxMinDef getExposureInfo();

	int getExposureMode();
	int getExposureModeDef();
	int setExposureMode(int value);
	int resetExposureMode();
	FuncMaxMinDef getExposureModeInfo();

	int getExposurePriority();
	int getExposurePriorityDef();
	int setExposurePriority(int value);
	int resetExposurePriority();
	FuncMaxMinDef getExposurePriorityInfo();

	int getExposureRel();
	int getExposureRelDef();
	int setExposureRel(int value);
	int resetExposureRel();

	int getFocus();
	int getFocusDef();
	int setFocus(int value);
	int resetFocus();
	FuncMaxMinDef getFocusInfo();

	int getFocusRel();
	int getFocusRelDef();
	int setFocusRel(int value);
	int resetFocusRel();

	int getGain();
	int getGainDef();
	int setGain(int value);
	int resetGain();
	FuncMaxMinDef getGainInfo();

	int getGamma();
	int getGammaDef();
	int setGamma(int value);
	int resetGamma();
	FuncMaxMinDef getGammaInfo();

	int getHue();
	int getHueDef();
	int setHue(int value);
	int resetHue();
	FuncMaxMinDef getHueInfo();

	int getIris();
	int getIrisDef();
	int setIris(int value);
	int resetIris();
	FuncMaxMinDef getIrisInfo();

	int getIrisRel();
	int getIrisRelDef();
	int setIrisRel(int value);
	int resetIrisRel();

	int getPan();
	int getPanDef();
	int setPan(int value);
	int resetPan();
	FuncMaxMinDef getPanInfo();

	int getPanRel();
	int getPanRelDef();
	int setPanRel(int value, int speed);
	int resetPanRel();

	int getPanTilt();
	int getPanTiltDef();
	int setPanTilt(int pan, int tilt);
	int resetPanTilt();

	int getPowerlineFrequency();
	int getPowerlineFrequencyDef();
	int setPowerlineFrequency(int value);
	int resetPowerlineFrequency();
	FuncMaxMinDef getPowerlineFrequencyInfo();

	boolean getPrivacy();
	boolean getPrivacyDef();
	boolean setPrivacy(boolean state);
	boolean resetPrivacy();
	FuncMaxMinDef getPrivacyInfo();

	int getRoll();
	int getRollDef();
	int setRoll(int value);
	int resetRoll();
	FuncMaxMinDef getRollInfo();

	int getRollRel();
	int getRollRelDef();
	int setRollRel(int value, int speed);
	int resetRollRel();

	int getSaturation();
	int getSaturationDef();
	int setSaturation(int value);
	int resetSaturation();
	FuncMaxMinDef getSaturationInfo();

	boolean getScanningMode();
	boolean getScanningModeDef();
	boolean setScanningMode(boolean state);
	boolean resetScanningMode();
	FuncMaxMinDef getScanningModeInfo();

	int getSharpness();
	int getSharpnessDef();
	int setSharpness(int value);
	int resetSharpness();
	FuncMaxMinDef getSharpnessInfo();

	boolean checkSupportFlag(long flag);

	long getSupportedCtrl();

	long getSupportedProc();

	int getTilt();
	int getTiltDef();
	int setTilt(int value);
	int resetTilt();
	FuncMaxMinDef getTiltInfo();

	int getTiltRel();
	int getTiltRelDef();
	int setTiltRel(int value, int speed);
	int resetTiltRel();

	int getWhiteBlance();
	int getWhiteBlanceDef();
	int setWhiteBlance(int value);
	int resetWhiteBlance();
	FuncMaxMinDef getWhiteBlanceInfo();

	int getWhiteBlanceCompo();
	int getWhiteBlanceCompoDef();
	int setWhiteBlanceCompo(int value);
	int resetWhiteBlanceCompo();
	FuncMaxMinDef getWhiteBlanceCompoInfo();

	int getZoom();
	int getZoomDef();
	int setZoom(int value);
	int resetZoom();
	FuncMaxMinDef getZoomInfo();

	int getZoomRel();
	int getZoomRelDef();
	int setZoomRel(int value, boolean state);
	int resetZoomRel();
}
