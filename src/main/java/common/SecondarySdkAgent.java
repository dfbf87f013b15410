package common;

import com.chartboost.heliumsdk.impl.wm1;

public class SecondarySdkAgent extends wm1 {
}
