// Stand-in for the host client's skin registry (plug-ins may register skin parts; none here).
package com.qnext.skin;

public class SkinRegistry {
}
