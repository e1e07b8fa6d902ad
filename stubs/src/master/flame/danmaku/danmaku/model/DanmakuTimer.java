// Stand-in for DanmakuFlameMaster's timer type (named by DrawHandler.Callback.updateTimer).
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
}
