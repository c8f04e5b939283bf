package qin.widgets;

public final class R
{
	private R()
	{
	}
	
	public static final class attr
	{
		private attr()
		{
		}
		
		public static int changing_axisX_selfOf = 0x7f01009a;
		public static int changing_axisY_selfOf = 0x7f01009b;
		public static int changing_priority = 0x7f01009c;
		public static int changing_rotationX = 0x7f01009d;
		public static int changing_rotationY = 0x7f01009e;
		public static int endColor = 0x7f010163;
		public static int fadeLength = 0x7f010189;
		public static int fadeMode = 0x7f01018a;
		public static int image = 0x7f0101da;
		public static int max = 0x7f010297;
		public static int maxTickHeight = 0x7f01029f;
		public static int min = 0x7f0102a7;
		public static int number = 0x7f0102db;
		public static int number_prefix = 0x7f0102dc;
		public static int playing = 0x7f01030a;
		public static int reflect_alpha = 0x7f010327;
		public static int reflect_height = 0x7f010328;
		public static int reflect_space = 0x7f010329;
		public static int rulerColor = 0x7f010335;
		public static int rulerPadding = 0x7f010336;
		public static int speed = 0x7f01035d;
		public static int startColor = 0x7f01036a;
		public static int step = 0x7f010379;
		public static int tickTextColor = 0x7f0103e9;
		public static int tickTextSize = 0x7f0103ea;
		public static int tickText_marginTop = 0x7f0103eb;
		public static int tickText_space = 0x7f0103ec;
		public static int tickWidth = 0x7f0103ee;
		public static int track = 0x7f010408;		//	轨道
		public static int track_On = 0x7f010411;		//	轨道（打开时）
		public static int umanoAnchorPoint = 0x7f01041c;
		public static int umanoClipPanel = 0x7f01041d;
		public static int umanoDragView = 0x7f01041e;
		public static int umanoFadeColor = 0x7f01041f;
		public static int umanoFlingVelocity = 0x7f010420;
		public static int umanoInitialState = 0x7f010421;
		public static int umanoOverlay = 0x7f010422;
		public static int umanoPanelHeight = 0x7f010423;
		public static int umanoParallaxOffset = 0x7f010424;
		public static int umanoScrollInterpolator = 0x7f010425;
		public static int umanoScrollableView = 0x7f010426;
		public static int umanoShadowHeight = 0x7f010427;
		public static int vernierColor = 0x7f01042c;
		public static int vernierWidth = 0x7f01042d;
		public static int waveColor = 0x7f010438;
		public static int waveCount = 0x7f010439;
	}

	public static final class drawable
	{
		private drawable()
		{
		}

		public static int above_shadow = 0x7f080056;
		public static int below_shadow = 0x7f08006a;
	}

	public static final class id
	{
		private id()
		{
		}
		
		public static int anchored = 0x7f0a0057;
		public static int axisX = 0x7f0a0074;
		public static int axisY = 0x7f0a0075;
		public static int bottom = 0x7f0a007d;
		public static int collapsed = 0x7f0a00c0;
		public static int expanded = 0x7f0a010b;
		public static int hidden = 0x7f0a0129;
		public static int left = 0x7f0a0152;
		public static int right = 0x7f0a0222;
		public static int top = 0x7f0a02f6;
	}
	
	public static final class styleable
	{
		private styleable()
		{
		}
		
		public static int[] ChangingLayout = {
			0x7f01009a, 0x7f01009b, 0x7f01009c, 0x7f01009d,
			0x7f01009e
		};
		
		public static int ChangingLayout_changing_axisX_selfOf = 0;
		public static int ChangingLayout_changing_axisY_selfOf = 1;
		public static int ChangingLayout_changing_priority = 2;
		public static int ChangingLayout_changing_rotationX = 3;
		public static int ChangingLayout_changing_rotationY = 4;
		
		public static int[] FadeView = {
			0x7f010163, 0x7f010189, 0x7f01018a, 0x7f01036a
		};
		
		public static int FadeView_endColor = 0;
		public static int FadeView_fadeLength = 1;
		public static int FadeView_fadeMode = 2;
		public static int FadeView_startColor = 3;
		
		public static int[] JSwitch = {
			0x7f010408, 0x7f010411
		};
		
		public static int JSwitch_track = 0;
		public static int JSwitch_track_On = 1;
		
		public static int[] NumberView = {
			0x7f0102db, 0x7f0102dc
		};
		
		public static int NumberView_number = 0;
		public static int NumberView_number_prefix = 1;
		
		public static int[] SlidingUpPanelLayout = {
			0x7f01041c, 0x7f01041d, 0x7f01041e, 0x7f01041f,
			0x7f010420, 0x7f010421, 0x7f010422, 0x7f010423,
			0x7f010424, 0x7f010425, 0x7f010426, 0x7f010427
		};
		
		public static int SlidingUpPanelLayout_umanoAnchorPoint = 0;
		public static int SlidingUpPanelLayout_umanoClipPanel = 1;
		public static int SlidingUpPanelLayout_umanoDragView = 2;
		public static int SlidingUpPanelLayout_umanoFadeColor = 3;
		public static int SlidingUpPanelLayout_umanoFlingVelocity = 4;
		public static int SlidingUpPanelLayout_umanoInitialState = 5;
		public static int SlidingUpPanelLayout_umanoOverlay = 6;
		public static int SlidingUpPanelLayout_umanoPanelHeight = 7;
		public static int SlidingUpPanelLayout_umanoParallaxOffset = 8;
		public static int SlidingUpPanelLayout_umanoScrollInterpolator = 9;
		public static int SlidingUpPanelLayout_umanoScrollableView = 10;
		public static int SlidingUpPanelLayout_umanoShadowHeight = 11;
		
		public static int[] SoundWaveView = {
			0x7f0101da, 0x7f01030a, 0x7f01035d, 0x7f010438, 0x7f010439
		};
		
		public static int SoundWaveView_image = 0;
		public static int SoundWaveView_playing = 1;
		public static int SoundWaveView_speed = 2;
		public static int SoundWaveView_waveColor = 3;
		public static int SoundWaveView_waveCount = 4;
		
		public static int[] VernierRulerView = {
			0x7f010297, 0x7f01029f, 0x7f0102a7, 0x7f010335,
			0x7f010336, 0x7f010379, 0x7f0103e9, 0x7f0103ea,
			0x7f0103eb, 0x7f0103ec, 0x7f0103ee, 0x7f01042c,
			0x7f01042d
		};
		
		public static int VernierRulerView_max = 0;
		public static int VernierRulerView_maxTickHeight = 1;
		public static int VernierRulerView_min = 2;
		public static int VernierRulerView_rulerColor = 3;
		public static int VernierRulerView_rulerPadding = 4;
		public static int VernierRulerView_step = 5;
		public static int VernierRulerView_tickTextColor = 6;
		public static int VernierRulerView_tickTextSize = 7;
		public static int VernierRulerView_tickText_marginTop = 8;
		public static int VernierRulerView_tickText_space = 9;
		public static int VernierRulerView_tickWidth = 10;
		public static int VernierRulerView_vernierColor = 11;
		public static int VernierRulerView_vernierWidth = 12;
		
		public static int[] reflectTextView = {
			0x7f010327, 0x7f010328, 0x7f010329
		};
		
		public static int reflectTextView_reflect_alpha = 0;
		public static int reflectTextView_reflect_height = 1;
		public static int reflectTextView_reflect_space = 2;
	}
}
