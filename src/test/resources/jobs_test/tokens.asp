95000,,,,0,; rows end with a bare line feed, the last with none
95010,,,,0,Jobs_Lf_Row1,one,false
95020,,,,0,Jobs_Lf_Row2,two,false
95030,,,,0,Jobs_Lf_Row3,three,false