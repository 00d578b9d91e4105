/*
 * Host callback from WelcomeFragment, called when the next button passes its checks.
 */
package app.welcome2;

public interface WelcomeInterface {
   void proceed();
}
