10,,,,0,Prices,Jobs_Prices,Item,false,false,11,20,,,Item,false,false,,1,1
20,,,,0,Prices,Jobs_Prices,Price,false,false,9,1,,,Price,false,false,,1,1,,,2
30,,,,0,Prices,Jobs_Prices,Qty,false,false,6,1,,,Quantity,false,false,,1,1
40,,,,0,Prices,Jobs_Prices,Total,false,false,9,1,,,Total,true,true,Price*Qty,1,0,,,2
50,,,,0,Note,Jobs_Note,Title,false,false,11,40,,,Title,false,false,,1,1
60,,,,0,Note,Jobs_Note,Done,false,false,1,1,,,Done,false,false,,1,1
97000,,,,0,Goods,Jobs_Goods,Item,false,false,11,20,,,Item,false,false,,1,1
97010,,,,0,Goods,Jobs_Goods,Qty,false,false,6,1,,,Qty,false,false,,1,1
97020,,,,0,Fixed-width items,Jobs_Fixed,Item,false,false,11,20,,,Item,false,false,,1,1,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,6,0,0
97030,,,,0,Fixed-width items,Jobs_Fixed,Qty,false,false,6,1,,,Qty,false,false,,1,1,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,4,0,0
90000,,,,0,Items,Jobs_Items,Name,false,false,11,20,,,Name,false,false,,1,1
90010,,,,0,Items,Jobs_Items,City,false,false,11,20,,,City,false,false,,1,1
90020,,,,0,Items,Jobs_Items,Qty,false,false,6,1,,,Qty,false,false,,1,1
90030,,,,0,Items,Jobs_Items,Price,false,false,9,1,,,Price,false,false,,1,1,,,2
90040,,,,0,Items,Jobs_Items,Total,false,false,9,1,,,Total,true,true,Price*Qty,1,0,,,2
90050,,,,0,Items,Jobs_Items,AvgQty,false,false,9,1,,,Avg Qty,true,true,"sma(Qty,2)",1,0,,,2
90060,,,,0,Items,Jobs_Items,StdQty,false,false,9,1,,,Std Qty,true,true,"std(Qty,2)",1,0,,,2
97500,,,,0,Host poll,Jobs_Poll,URL,false,false,11,40,,,URL,false,false,,1,1
97510,,,,0,Host poll,Jobs_Poll,Port,false,false,6,1,,,Port,false,false,,1,1
97520,,,,0,Host poll,Jobs_Poll,LastAttempt,false,false,13,1,,,Last attempt,false,false,,1,1
97530,,,,0,Host poll,Jobs_Poll,ConnectTime,false,false,6,1,,,Connect ms,false,false,,1,1
97540,,,,0,Host poll,Jobs_Poll,HostStatus,false,false,6,1,,,Host status,false,false,,1,1
98000,,,,0,Places,Jobs_Places,Name,false,false,11,20,,,Name,false,false,,1,1,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,1,Name
98010,,,,0,Places,Jobs_Places,City,false,false,11,20,,,City,false,false,,1,1,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,2,City
96000,,,,0,Sums,Jobs_Sums,Name,false,false,11,20,,,Name,false,false,,1,1
96010,,,,0,Sums,Jobs_Sums,Qty,false,false,6,1,,,Qty,false,false,,1,1,,,0,,true
96020,,,,0,Sums,Jobs_Sums,Price,false,false,9,1,,,Price,false,false,,1,1,,,2
96030,,,,0,Sums,Jobs_Sums,Total,false,false,9,1,,,Total,true,true,Price*Qty,1,0,,,2,,true
92500,,,,0,Parts,Jobs_Parts,Jobs_Parts_Batch,false,true,11,20,,,Jobs_Parts_Batch,false,false,,1,1,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,0,0,0
92510,,,,0,Parts,Jobs_Parts,Name,false,false,3,200,,,Name,false,false,,1,1,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,8,0,0
92520,,,,0,Parts,Jobs_Parts,Code,false,false,20,10,,,Code,false,false,,1,1,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,6,0,0
92530,,,,0,Parts,Jobs_Parts,Weight,false,false,12,1,,,Weight,false,false,,1,1,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,6,0,0
92540,,,,0,Parts,Jobs_Parts,Tag,false,false,22,4,,,Tag,false,false,,1,1,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,4,0,0
