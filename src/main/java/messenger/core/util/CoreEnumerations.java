/*
 * Gives each messenger service short name a distinct power-of-two code (bits 0 to 4), so codes
 * combine into a bit mask without overlap.
 */
package messenger.core.util;

public class CoreEnumerations {
  /** Enum : Short names for messenger services */
	public enum ServiceShortNames {
		PE(0x01),
		IM(0x02),
		PD(0x04),
		CM(0x08),
		PF(0x10);
		
		private int code;
		
		ServiceShortNames(int code)
		{
		 this.code = code;
		}
		
		public int getCode() {
			return this.code;
		}
	}
}
