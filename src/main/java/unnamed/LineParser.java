package unnamed;

public final class LineParser
{
	// -------------------------------------------------------------------------
	// BUFFER (a line exceeding the buffer length is dropped)
	private char[] buffer = new char[256];
	private int length = 0;
	
	public OutputBuffer handler;
	
	// -------------------------------------------------------------------------
	// feed: collects a line starting with '$' and passes it to the handler
	
	public final boolean feed(char c)  // returns true if done
	{
		if(c=='$') { 
			this.buffer[0]=c; 
			this.length = 1; 
		}
		else {
			if(this.length > 0) {
				if(this.length == this.buffer.length) { // exceeded allowed string length
					this.length = 0;  // forget all		
				}
				else {		
					this.buffer[this.length++]=c;
					// \0, \n or \r - end of line
					if(c=='\0'||c=='\n'||c=='\r') {
						this.handler.write(this.buffer, 0, this.length); 
						this.length = 0;
						if(this.handler.done) return true;
					}
				}
			}
		}
		return false;
	}
	
}
