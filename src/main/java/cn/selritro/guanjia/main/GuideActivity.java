package cn.selritro.guanjia.main;

import com.lorrazo.common.welcome.OperGuideActivity;

/**
 * The first-run guide the splash opens: the library's guide screen, showing
 * OperGuideActivity.guideImages.
 */
public class GuideActivity extends OperGuideActivity {
}
