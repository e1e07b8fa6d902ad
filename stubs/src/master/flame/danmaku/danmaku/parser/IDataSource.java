// Stand-in for DanmakuFlameMaster's parser data source.
package master.flame.danmaku.danmaku.parser;

public interface IDataSource<T> {
    T data();
}
