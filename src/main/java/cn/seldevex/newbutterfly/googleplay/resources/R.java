package cn.seldevex.newbutterfly.googleplay.resources;

public final class R {
	private R() {}
	
	public static final class string {
		private string() {}
		public static final int app_name = 0x7f0c001b;
		public static final int server_client_id = 0x7f0c004f;		
	}
	

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher = 0x7f06008a;
        public static final int logo_splash = 0x7f06008b;
    }
    
    public static final class style {
        private style() {
        }

        public static final int AppBaseTheme = 0x7f0d0005;
        public static final int AppTheme = 0x7f0d0006;
    }	
}
