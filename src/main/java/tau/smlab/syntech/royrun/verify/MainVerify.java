package tau.smlab.syntech.royrun.verify;

public class MainVerify {
}
