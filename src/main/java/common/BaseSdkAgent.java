package common;

import com.chartboost.heliumsdk.impl.kn1;

public class BaseSdkAgent extends kn1 {
}
