package common;

import com.chartboost.heliumsdk.impl.an1;

public class ExtraSdkAgent extends an1 {
}
