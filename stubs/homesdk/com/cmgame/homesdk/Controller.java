/* Stand-in for HomeSDK (not the SDK itself): a game controller; discovery finds none. */
package com.cmgame.homesdk;

public class Controller {
}
