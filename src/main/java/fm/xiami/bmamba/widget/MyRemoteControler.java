/*
 * Empty subclass of RemoteControler that adds no members or behaviour.
 */
package fm.xiami.bmamba.widget;

import fm.xiami.widget.RemoteControler;

public class MyRemoteControler extends RemoteControler {
}
